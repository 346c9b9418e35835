package kd.tmc.am.formplugin.inspect;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Host;

/**
 * Inspection jobs (I1-I10) through the host stand-in.
 */
public class InspectJobsTest {

    @Before
    public void signIn() {
        Host.reset(1L, 100L);
    }

    /** I10: running an inspection from the scheme list marks the operation as started by hand. */
    @Test
    public void executeInspectFromListIsByHand() {
        Host list = Host.openList("am_inspectscheme");
        list.invoke("executeinspect");
        assertEquals("hand", list.view().getOperations().get(0).getOption().getVariableValue("executetype"));
    }
}
