/*
 * Abstract finished callback with a static handleInnerFinished that forwards the success flag to
 * the owner's package-private checkNext, so a lambda holding the owner can reach that method.
 * Subclasses supply checkNext.
 */
package com.evvirex.backgroundtasks.services;

import privateAPI.callbacks.FinishedCallback;

/**
 * The mass run's per-id callback; its second block-unblock step is reached through MassUnfollowInnerLambda.
 */
abstract class MassUnfollowInnerCallback implements FinishedCallback {

    abstract void checkNext(boolean blocked);

    static void handleInnerFinished(MassUnfollowInnerCallback owner, boolean success) {
        owner.checkNext(success);
    }
}
