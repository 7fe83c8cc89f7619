/*
 * Loads recently created watch faces from WatchFaceApi and publishes them through LiveData.
 * fetchWatchFaces sets loading, then builds a JSON filter on creation date and, when the stored
 * language list is non-empty, on language. It runs the query on the IO dispatcher and writes the
 * results and flags back on the main thread.
 */
package com.bradavo.miband5.viewmodels

import android.annotation.SuppressLint

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bradavo.miband5.api.WatchFaceApi
import com.bradavo.miband5.models.WatchFaceItem
import prefs.PreferenceStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

class TopDownloadsViewModel(
        val api: WatchFaceApi,
        val preferences: PreferenceStore) : ViewModel() {

    val watchFaces = MutableLiveData<List<WatchFaceItem>>()
    val loading = MutableLiveData<Boolean>()
    val failed = MutableLiveData<Boolean>()

    @SuppressLint("SimpleDateFormat")
    fun fetchWatchFaces(timeFrame: Int) {
        loading.value = true

        // Create a json query.
        val startTime = GregorianCalendar()
        startTime.set(Calendar.HOUR_OF_DAY, 0)
        startTime.set(Calendar.MINUTE, 0)
        startTime.set(Calendar.SECOND, 0)
        startTime.set(Calendar.MILLISECOND, 0)
        // Goes back to local midnight timeFrame days ago; for example, timeFrame 7 called on the
        // 10th gives 00:00 on the 3rd.
        startTime.add(Calendar.DAY_OF_MONTH, timeFrame * -1)

        // The format uses UTC with a literal Z, so local midnight shifts; at UTC+2 it becomes
        // 22:00 of the previous day.
        val timeString = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(startTime.time)

        val createdAt = JSONObject()
        createdAt.put("\$gte", JSONObject().apply {
            put("__type", "Date")
            put("iso", timeString)
        })

        val query = JSONObject()
        query.put("createdAt", createdAt)

        val languages = preferences.getStringList("langList")
        // An empty list adds no language filter, so every language matches.
        if (languages.isNotEmpty()) {
            // Adding this value lets faces tagged Multilingual match any selection.
            languages.add("Multilingual")
            val array = JSONArray()
            languages.forEach {
                array.put(it)
            }
            query.put("language", JSONObject().put("\$in", array))
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val queryString = query.toString()
                val response = api.query(queryString)
                val wfs = response.results
                // LiveData.value must be set on the main thread, so each result is switched back
                // here.
                withContext(Dispatchers.Main) {
                    watchFaces.value = wfs
                    loading.value = false
                    failed.value = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    loading.value = false
                    failed.value = true
                }
            }
        }
    }
}
