package com.bradavo.miband5.api

import com.bradavo.miband5.models.WatchFaceItem
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The faces server's REST API (Parse style): a JSON where clause in, the matching faces out, most
 * downloaded first.
 */
interface WatchFaceApi {
    @GET("classes/watchFacesBand5?order=-downloads")
    suspend fun query(@Query("where") where: String): QueryResult
}

class QueryResult(val results: List<WatchFaceItem> = emptyList())
