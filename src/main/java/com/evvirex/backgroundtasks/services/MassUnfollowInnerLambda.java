/*
 * Turns a FinishedCallback completion into a call to
 * MassUnfollowInnerCallback.handleInnerFinished, passing the stored owner and the success flag.
 */
package com.evvirex.backgroundtasks.services;

import privateAPI.callbacks.FinishedCallback;

public final class MassUnfollowInnerLambda implements FinishedCallback {
   private final MassUnfollowInnerCallback owner;

   public MassUnfollowInnerLambda(MassUnfollowInnerCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void finished(boolean success) {
      MassUnfollowInnerCallback.handleInnerFinished(this.owner, success);
   }
}
