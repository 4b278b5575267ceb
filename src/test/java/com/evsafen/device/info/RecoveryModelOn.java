package com.evsafen.device.info;

import com.evsafen.base.BuildFlags;
import com.evsafen.standardwormpex.annotation.AcceptPropAssigner;
import com.evsafen.standardwormpex.generated.AssignAcceptProp;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** For tests: the generated config with the recovery model switched on (unless a test turns it off). */
@Implements(AcceptPropAssigner.class)
public class RecoveryModelOn {
    /**
     * A test sets this to false to keep whatever value the generated assign leaves in place.
     */
    public static boolean on = true;

    /**
     * Stands in for AcceptPropAssigner.callAssign in tests.
     */
    @Implementation
    protected static void callAssign() {
        // The generated assignment runs first, so the override below is the value that remains.
        AssignAcceptProp.assign();
        if (on) BuildFlags.enableRecoveryModel = true;
    }
}
