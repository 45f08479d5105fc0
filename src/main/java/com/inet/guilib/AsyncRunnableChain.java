package com.inet.guilib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Give a series of AsynCallbacks to execute in order.
 * You may use {@link #thenDo(AsyncCallback)} to add more callbacks to the chain of callbacks.
 * The callbacks will execute onFailure or onSuccess handlers, they may be used
 * for progress indicators and chained operations.
 */
public class AsyncRunnableChain<K,V> extends AsyncCallback<Void,Void>
{
   /**
    * Kept in insertion order. call() walks it front to back, so thenDo order is execution order.
    */
   List<AsyncCallback<Void,Void>> callbackChain = new ArrayList<>();

   /**
    * Private, so firstDo is the only way to start a chain.
    */
   private AsyncRunnableChain(AsyncCallback<Void,Void> callback){
      super();
      callbackChain.add(callback);
   }
   
   
   @Override
   public Void call() throws Exception {
      Void result=null;
      // Each inner callback's call() runs directly on this worker's background thread. Only the
      // chain's own minimum and sleep times apply, not those of the inner callbacks.
      for(final AsyncCallback<Void,Void> c : callbackChain) {
         try {
            result = c.call();
            // invokeAndWait blocks until onSuccess has finished on the dispatch thread, so the
            // next callable never starts before the previous handler completes.
            SwingUtilities.invokeAndWait(new Runnable() {
               @Override
               public void run() {
                  c.onSuccess(null);
               }
            });
         }catch(final Throwable t) {
            SwingUtilities.invokeAndWait(new Runnable() {
               @Override
               public void run() {
                   c.onFailure(t);
                  }
            });
            // Stops the chain, so later callables and their handlers never run. The chain itself
            // returns normally, which means its own onSuccess is called, not onFailure.
            return null;
         }
      }
      return result;
   }
   
   
   /**
    * Call the given callback after successful execution of callbacks in the chain.
    * If an exception or error occurs, the given handler will not
    * be called. The callback will be started async.
    * @param callback - An AsyncCallback runnable to execute.
    * @return A AsyncRunnableChain with more callbackRunnables upon call.
    */
   public AsyncRunnableChain<K,V> thenDo(AsyncCallback<Void,Void> callback){
      // Mutates and returns this same chain, so calls can be fluently chained.
      callbackChain.add(callback);
      return this;
   }
   
   /**
    * Create a new chain of AsyncCallbacks with a callable. Upon
    * error, the failure handlers will be called and following callables omitted
    * @param callback - An AsyncCallback runnable. The callback for success will  
    * be called if execution of the runnablecallable was successful, upon error, the callback's onFailure
    * will be called.
    * @return A AsyncRunnableChain with one callbackRunnable. The return value
    * is then used for all other {@link #thenDo(AsyncCallback)} AsyncCallbacks
    */
   public static AsyncRunnableChain<Void,Void> firstDo(AsyncCallback<Void,Void> callback){
      return new AsyncRunnableChain<Void,Void>(callback);
   }

}
