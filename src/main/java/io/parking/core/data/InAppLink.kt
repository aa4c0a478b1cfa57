/*
 * A heading with a list of titled links, read from JSON under the field names shown.
 */
package io.parking.core.data

import com.google.gson.annotations.SerializedName

data class InAppLink(
    @SerializedName("header") val header: String,
    @SerializedName("links") val links: List<Link>
)

data class Link(
    @SerializedName("title") val title: String,
    @SerializedName("url") val url: String
)
