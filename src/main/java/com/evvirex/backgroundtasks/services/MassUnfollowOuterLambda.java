/*
 * Turns a FinishedCallback completion into a call to
 * MassUnfollowOuterCallback.handleOuterFinished, which receives the owner, string value and
 * further callback captured at construction, plus the success flag.
 */
package com.evvirex.backgroundtasks.services;

import privateAPI.callbacks.FinishedCallback;

public final class MassUnfollowOuterLambda implements FinishedCallback {
   private final MassUnfollowOuterCallback owner;
   private final String value;
   private final FinishedCallback callback;

   public MassUnfollowOuterLambda(MassUnfollowOuterCallback owner, String value, FinishedCallback callback) {
      this.owner = owner;
      this.value = value;
      this.callback = callback;
   }

   @Override
   public final void finished(boolean success) {
      MassUnfollowOuterCallback.handleOuterFinished(this.owner, this.value, this.callback, success);
   }
}
