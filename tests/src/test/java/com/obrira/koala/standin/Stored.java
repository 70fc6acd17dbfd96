package com.obrira.koala.standin;

import java.util.List;

/** What the stand-in server stored, for the tests to check (its Store is package-private). */
public final class Stored {

    private Stored() {
    }

    /** The remarks of the feedbacks stored, oldest first. */
    public static List<String> feedbackRemarks(StandInServer server) {
        return server.getStore().feedbacks.stream().map(Store.Feedback::remark).toList();
    }
}
