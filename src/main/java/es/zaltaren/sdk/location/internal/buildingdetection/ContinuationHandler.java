/*
 * Bridges the SDK's callback Handler to a suspended Kotlin coroutine: success resumes the
 * continuation with the value, and failure wraps the SDK Error in a HandlerException and resumes
 * with a Kotlin failure result, so the suspended caller gets that exception thrown.
 */
package es.zaltaren.sdk.location.internal.buildingdetection;

import es.zaltaren.sdk.utils.Handler;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class ContinuationHandler<T> implements Handler<T> {
   private final Continuation<T> continuation;

   @Override
   public final void onFailure(es.zaltaren.sdk.error.Error error) {
      HandlerException exception = new HandlerException(error);
      Object result = ResultKt.createFailure(exception);
      continuation.resumeWith(result);
   }

   @Override
   public final void onSuccess(T result) {
      // Passing the bare value works because a successful Kotlin Result is represented by the
      // value itself.
      continuation.resumeWith(result);
   }

   public ContinuationHandler(Continuation<? super T> continuation) {
      this.continuation = (Continuation<T>)continuation;
   }
}
