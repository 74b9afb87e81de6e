package es.zaltaren.sdk.location.internal.buildingdetection;

import es.zaltaren.sdk.utils.Handler;

import kotlin.l;
import kotlin.m;

/**
 * Hands SDK callback results to a suspended continuation through resumeWith.
 */
public final class ContinuationHandler<T> implements Handler<T> {
   private final kotlin.v.c_2<T> continuation;

   @Override
   public final void onFailure(es.zaltaren.sdk.error.Error error) {
      kotlin.v.c_2<T> continuation = this.continuation;
      // The SDK error reaches the continuation wrapped in a HandlerException, not as a success
      // value.
      HandlerException exception = new HandlerException(error);
      l.a_2 companion = l.a;
      Object result = m.a(exception);
      l.a(result);
      continuation.resumeWith(result);
   }

   @Override
   public final void onSuccess(T result) {
      kotlin.v.c_2<T> continuation = this.continuation;
      l.a_2 companion = l.a;
      l.a(result);
      continuation.resumeWith(result);
   }

   public ContinuationHandler(kotlin.v.c_2<? super T> continuation) {
      this.continuation = (kotlin.v.c_2<T>)continuation;
   }
}
