package com.brabetix.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing SDK's trial on launches; the SDK and its billing service are not
 * served. Each call counts one launch in a record store of its own. Within
 * MasUrl.MAS_EXPIRATION_LAUNCHES launches the trial goes on; past them the purchase would go to
 * the billing service, which this stand-in always answers unpaid.
 */
public final class TrialOnLaunches {
    private static final String LAUNCH_STORE = "MasTrialLaunches";

    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        int launches;
        try {
            launches = countLaunch();
        } catch (Exception e) {
            // An uncounted launch is not a trial launch.
            return false;
        }
        // Past the trial the purchase would go to the billing service, which is not here: it is
        // answered unpaid.
        return launches <= MasUrl.MAS_EXPIRATION_LAUNCHES;
    }

    private static int countLaunch() throws Exception {
        RecordStore store = RecordStore.openRecordStore(LAUNCH_STORE, true);
        try {
            int launches = 1;
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                launches += (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | (data[3] & 255);
            }
            byte[] data = { (byte) (launches >> 24), (byte) (launches >> 16), (byte) (launches >> 8), (byte) launches };
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return launches;
        } finally {
            store.closeRecordStore();
        }
    }
}
