/*
 * Checks that getOrCreate returns the same id on repeated calls and a different one after reset.
 */
package com.ironsource.adapters.custom.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class WaterfallIdManagerTest {

    @Test
    public void oneIdIsKeptUntilReset() {
        WaterfallIdManager manager = new WaterfallIdManager();
        String id = manager.getOrCreate();
        assertEquals(id, manager.getOrCreate());
        // reset must drop the kept id, so the next call makes a new one.
        manager.reset();
        assertNotEquals(id, manager.getOrCreate());
    }
}
