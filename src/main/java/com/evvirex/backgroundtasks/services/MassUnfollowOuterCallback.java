/*
 * Abstract Runnable whose static handleOuterFinished passes an id, a finished callback and a
 * result straight to the owner's runCheck. Subclasses supply both runCheck and run.
 */
package com.evvirex.backgroundtasks.services;

import privateAPI.callbacks.FinishedCallback;

/**
 * The mass run's processing step; the block of an id comes back through MassUnfollowOuterLambda.
 */
abstract class MassUnfollowOuterCallback implements Runnable {

    abstract void runCheck(String id, FinishedCallback cb, boolean result);

    static void handleOuterFinished(MassUnfollowOuterCallback owner, String id, FinishedCallback cb, boolean result) {
        owner.runCheck(id, cb, result);
    }
}
