/*
 * Another name for Rx Observable; the two can be used interchangeably.
 */
package app.streams

import io.reactivex.Observable

typealias EventStream<T> = Observable<T>
