package com.igexin.push.core;

import static org.junit.Assert.assertEquals;

import com.igexin.push.config.SdkConfig;
import com.igexin.push.core.HeartBeatGenerator.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HeartBeatGeneratorTest {
    private final HeartBeatGenerator generator = HeartBeatGenerator.getInstance();

    @Before
    public void reset() {
        // The singleton keeps its state between tests; FOURTH always resets it.
        generator.handleEvent(Event.FOURTH);
        CoreState.active = true;
        CoreState.online = true;
        Connections.Manager.getInstance().connection.connected = true;
    }

    @After
    public void clearOverride() {
        SdkConfig.heartbeatInterval = 0;
    }

    private long after(int... events) {
        for (int event : events) {
            generator.handleEvent(event);
        }
        return generator.interval;
    }

    @Test
    public void intervalAdaptsToHeartbeatResults() {
        assertEquals(300000, after(Event.FIRST));
        assertEquals(420000, after(Event.FIRST, Event.FIRST, Event.FIRST));
        // One failure only counts, and a FIRST between failures restarts the count.
        assertEquals(420000, after(Event.SECOND, Event.FIRST, Event.THIRD));
        // The second failure in a row steps down a minute and moves to DOWN.
        assertEquals(360000, after(Event.THIRD));
        // In DOWN FIRST keeps the interval, each failure steps down, and the second in a row
        // drops to 240000 and IDLE.
        assertEquals(360000, after(Event.FIRST));
        assertEquals(300000, after(Event.SECOND));
        assertEquals(240000, after(Event.SECOND));
        // IDLE stays put on failures; FIRST leaves it for NORMAL, where FIRST raises again.
        assertEquals(240000, after(Event.THIRD, Event.FIRST));
        assertEquals(300000, after(Event.FIRST));
        // FOURTH resets from DOWN too.
        assertEquals(240000, after(Event.FIRST, Event.SECOND, Event.SECOND, Event.FOURTH));
        assertEquals(300000, after(Event.FIRST));
    }

    @Test
    public void intervalIsAnHourUnlessActiveOnlineAndConnected() {
        generator.handleEvent(Event.FIRST);
        assertEquals(300000, generator.getInterval());
        SdkConfig.heartbeatInterval = 90;
        assertEquals(90000, generator.getInterval());
        CoreState.active = false;
        assertEquals(3600000, generator.getInterval());
        CoreState.active = true;
        CoreState.online = false;
        assertEquals(3600000, generator.getInterval());
        CoreState.online = true;
        Connections.Manager.getInstance().connection.connected = false;
        assertEquals(3600000, generator.getInterval());
    }
}
