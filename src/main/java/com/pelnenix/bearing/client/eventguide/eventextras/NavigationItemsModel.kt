/*
 * Holds a JSON array of navigation items for one expandable section and reports changes to
 * java.util.Observable observers. A subclass supplies populateItemsBuilder; populateItems runs it
 * in a coroutine, stores the built array and notifies observers. Adapters then read count and
 * getItem and ask the subclass to bind the header view. onStop cancels the scope, so later
 * population launches do nothing.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.view.util.ColorSetter
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import java.util.Observable

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class NavigationItemsModel(protected val resources: Resources, protected var event: Event) : Observable(), CoroutineScope {
    private val delegate = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("Navigation items coroutine scope"))
    override val coroutineContext: CoroutineContext
        get() = delegate.coroutineContext

    /**
     * Stays null until the first population finishes, so count returns 0 and getItem returns null
     * before then.
     */
    private var data: JSONArray? = null

    open val expandedState: Boolean
        get() = true

    val count: Int
        get() {
            return if (data != null) data!!.length() else 0
        }

    @get:LayoutRes
    abstract val headerViewLayoutRes: Int

    abstract val sectionTitle: String

    open fun onExpanded() {}

    open fun onCollapsed() {}

    protected open fun populateItems() {
        // populateItemsBuilder is called inside the coroutine, so both it and
        // finishPopulatingItems run on the scope's dispatcher.
        launch { finishPopulatingItems(populateItemsBuilder()) }
    }

    protected open fun finishPopulatingItems(builder: Builder) {
        data = builder.build()

        // Observable.notifyObservers does nothing unless setChanged has been called first.
        setChanged()
        notifyObservers()
    }

    abstract protected fun populateItemsBuilder(): Builder

    open fun getItem(position: Int): JSONObject? {
        try {
            // An out-of-range or negative position makes getJSONObject throw JSONException, which
            // is logged and turned into null.
            return if (data == null) null else data!!.getJSONObject(position)
        } catch (ex: JSONException) {
            CCLogger.error(javaClass, "getItem", "encountered exception " + ex.message)
            return null
        }

    }

    abstract fun bindHeaderView(inflater: LayoutInflater?, convertView: View?, parent: ViewGroup?, colorSetter: ColorSetter?, isExpanded: Boolean): View

    @ExperimentalCoroutinesApi
    open fun onStop(){
        cancel()
    }

    protected open class Builder {
        /**
         * Each Builder starts with its own empty array, which is never reassigned, so the non-null
         * assertions in this class hold.
         */
        private var data: JSONArray? = JSONArray()
        protected fun createListItem(title: String, nxurl: String, addItem: Boolean): JSONObject {
            val currentItem = JSONObject()

            currentItem.put("title", title)

            var cleanNxurl = nxurl
            // An empty nxurl skips the builder and is stored as an empty string.
            if (0 < nxurl.length) {
                // Normalise a non-empty nxurl through CompassUriBuilder
                cleanNxurl = CompassUriBuilder()
                        ._encodedPath(nxurl)
                        .toString()
            }

            currentItem.put("nxurl", cleanNxurl)

            // With addItem false the item is returned but not appended, so the caller decides
            // where it goes.
            if (addItem) {
                data!!.put(currentItem)
            }

            return currentItem
        }

        fun buildListItem(title: String, resId: Int, nxurl: String) {
            // Always appends and discards the returned item.
            buildListItem(title, resId, nxurl, true)
        }

        fun buildListItem(title: String, resId: Int, nxurl: String, addItem: Boolean): JSONObject {
            val newItem = createListItem(title, nxurl, addItem)

            try {
                // If this put fails the error is logged and the item is still returned, without
                // "res_id".
                newItem.put("res_id", resId)
            } catch (e: JSONException) {
                CCLogger.error(TAG, "buildListItem", "encountered exception " + e.message)
            }

            return newItem
        }

        fun build(): JSONArray {
            // Returns the builder's own array rather than a copy, so later buildListItem calls
            // also change the array the model holds.
            return data!!
        }
    }

    companion object {
        private val TAG = NavigationItemsModel::class.java.simpleName
    }
}
