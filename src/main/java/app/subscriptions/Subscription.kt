/*
 * Another name for the Rx Disposable; the two are the same type.
 */
package app.subscriptions

typealias Subscription = io.reactivex.disposables.Disposable
