/*
 * Callback interface that receives one result as a String.
 */
package search

interface ResultCallback {
    fun onResult(result: String)
}
