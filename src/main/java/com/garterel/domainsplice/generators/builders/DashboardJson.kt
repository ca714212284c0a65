/*
 * Writes a dashboard export as JSON through a Kotlin builder DSL. file() opens the root object,
 * runs the caller's File block inside a "dashboards" array, then appends resource kind entries and
 * a root uuid. Each dashboard() call writes one dashboard object and passes a Dashboard builder to
 * the caller. That builder writes widgets directly and queues widget interactions, which are
 * written after the widgets array. ResourceKindEntries is shared by all dashboards in the file,
 * and its section is written only after every dashboard is finished.
 */
package com.garterel.domainsplice.generators.builders

import com.garterel.domainsplice.model.vrops.IVROpsResourceType
import java.io.OutputStream

/**
 * Handle returned by widget(); widgetInteraction links widgets through their uuid.
 */
data class Widget(val uuid: String)

object DashboardJson {

    /**
     * Restricts DSL scopes so a nested block cannot implicitly call an enclosing builder, such as
     * dashboard() inside a Dashboard block.
     */
    @DslMarker
    @Retention(AnnotationRetention.RUNTIME)
    private annotation class Marker

    @Marker
    interface File {
        /**
         * Writes one dashboard; a null maxColumns leaves out the gridsterMaxColumns field.
         */
        fun dashboard(name: String, maxColumns: Int? = null, init: Dashboard.() -> Unit)
    }

    @Marker
    interface Dashboard {
        /**
         * Writes the widget immediately and returns its handle, which can be passed to
         * widgetInteraction afterwards.
         */
        fun widget(title: String,
                   type: String,
                   coords: Coords,
                   states: List<State> = emptyList(),
                   config: Json.Object.() -> Unit = {}): Widget
        fun widgetInteraction(type: InteractionType, provider: Widget, receiver: Widget)

        /**
         * Returns the file-wide internal id for the type's adapter kind and resource kind, and
         * registers the pair on first use.
         */
        fun resourceKindEntry(resourceType: IVROpsResourceType): String

        /**
         * Meant to be called inside a widget config block; writes a metric object listing the
         * metrics.
         */
        fun Json.Object.withMetrics(metrics: List<Metric>)
    }

    fun file(stream: OutputStream,
             productFullName: String,
             generateUuid: () -> String,
             init: File.() -> Unit) {
        Json.obj(stream) {

            // Shared by every dashboard in this file, so an adapter kind and resource kind pair
            // gets one id throughout.
            val resourceKindEntries = ResourceKindEntries()

            arrayField("dashboards") {
                FileBuilder(this, productFullName, resourceKindEntries, generateUuid).init()
            }

            // Written after the dashboards so it contains every pair registered while they were
            // built; the root object's order is dashboards, entries, uuid.
            resourceKindEntries.output(this)

            field("uuid", generateUuid())
        }
    }

    data class Coords(val height: Int, val width: Int, val x: Int, val y: Int)

    enum class InteractionType {
        RESOURCE_ID,
        METRIC_ID
    }

    data class Metric(
            val resourceType: IVROpsResourceType,
            val metricKey: String,
            val metricLabel: String,
            val isString: Boolean = false,
            val unit: String = ""
    )

    /**
     * File receiver given to the caller's block; each dashboard() call appends one object to the
     * dashboards array.
     */
    private class FileBuilder(
            private val dashboardsArray: Json.Array,
            val productCodeNameWithSpaces: String,
            val resourceKindEntries: ResourceKindEntries,
            val generateUuid: () -> String) : File {
        override fun dashboard(name: String, maxColumns: Int?, init: Dashboard.() -> Unit) {
            dashboardsArray.obj {
                field("columnCount", -1)
                field("columnProportion", 0)
                field("disabled", false)
                if(maxColumns != null) {
                    field("gridsterMaxColumns", maxColumns)
                }
                // Generated before the widgets because every state key embeds the dashboard id.
                val dashboardId = generateUuid()
                field("id", dashboardId)
                // The name gets the product name and a slash in front, so product "P" and name
                // "Health" give "P/Health"; namePath holds the product name alone.
                field("name", productCodeNameWithSpaces + "/" + name)
                field("namePath", productCodeNameWithSpaces)
                field("rank", -1)
                field("shared", true)
                field("userId", generateUuid())

                // Created fresh for each dashboard, so interactions never cross into another
                // dashboard's output.
                val widgetInteractions = WidgetInteractions()

                arrayField("widgets" ) {
                    DashboardBuilder(this, widgetInteractions, resourceKindEntries, dashboardId, generateUuid).init()
                }

                // Emitted after the widgets array, once the block has queued all its interactions.
                widgetInteractions.output(this)
            }
        }
    }

    private class WidgetInteractions() {
        private val list = ArrayList<Entry>()
        fun add(type: InteractionType, provider: Widget, receiver: Widget) {
            list.add(Entry(type, provider, receiver))
        }

        fun output(dashboardObj: Json.Object) {
            // No interactions means no widgetInteractions field at all, not an empty array.
            if(list.isEmpty()) return
            dashboardObj.arrayField("widgetInteractions") {
                list.forEach {
                    obj {
                        val typeName = when (it.type) {
                            DashboardJson.InteractionType.RESOURCE_ID -> "resourceId"
                            DashboardJson.InteractionType.METRIC_ID -> "metricId"
                        }
                        field("type", typeName)
                        field("widgetIdProvider", it.provider.uuid)
                        field("widgetIdReceiver", it.receiver.uuid)
                    }
                }
            }
        }

        data class Entry(val type: InteractionType,
                    val provider: Widget,
                    val receiver: Widget)
    }

    private class ResourceKindEntries {

        data class Key(val adapterKindKey: String,
                       val resourceKindKey: String)

        /**
         * Next index to hand out; it starts at 0 and grows only when a new pair appears.
         */
        private var currentIndex = 0
        val cache = mutableMapOf<Key, Int>()
        fun get(adapterKindKey: String, resourceKindKey: String): String {

            val key = Key(adapterKindKey, resourceKindKey)

            // getOrPut runs the block only for unseen pairs, and currentIndex++ yields the old
            // value: the first pair gets 0, a second distinct pair gets 1, and repeating the first
            // pair still returns 0.
            val index = cache.getOrPut(key) {
                currentIndex++
            }

            return internalTypeId(index)
        }

        /**
         * Index 2 gives "resourceKind:id:2_::_"; get and output share this format, so references
         * match their entries.
         */
        fun internalTypeId(index: Int) = "resourceKind:id:${index}_::_"

        fun output(rootObj: Json.Object) {
            if(cache.isEmpty()) return
            rootObj.objectField("entries") {
                arrayField("resourceKind") {
                    // mutableMapOf keeps insertion order, so entries are written in index order.
                    cache.forEach { key, index ->
                        obj {
                            field("adapterKindKey", key.adapterKindKey)
                            field("internalId", internalTypeId(index))
                            field("resourceKindKey", key.resourceKindKey)
                        }
                    }
                }
            }
        }
    }

    data class Column(
            val boxLabel: String,
            val metricKey: String,
            val metricName: String,
            val resourceKindId: String
    )

    /**
     * Dashboard receiver for one dashboard: writes widgets into its widgets array and forwards
     * interactions and resource kind lookups to the shared collectors.
     */
    private class DashboardBuilder(
            private val widgetsArray: Json.Array,
            private val widgetInteractions: WidgetInteractions,
            private val resourceKindEntries: ResourceKindEntries,
            val dashboardId: String,
            private val generateUuid: () -> String) : Dashboard {
        override fun widget(title: String,
                            type: String,
                            coords: Coords,
                            states: List<State>,
                            config: Json.Object.() -> Unit): Widget {

            // One uuid serves as the widget id, inside its state keys and in the returned handle.
            val uuid = generateUuid()

            widgetsArray.obj {
                field("collapsed", false)
                objectField("config") {
                    // The caller's block writes its fields directly into the config object, in
                    // call order.
                    config()
                }
                objectField("gridsterCoords") {
                    field("h", coords.height)
                    field("w", coords.width)
                    field("x", coords.x)
                    field("y", coords.y)
                }
                field("height", -1)
                field("id", uuid)
                // The states field is left out when no states are given.
                if(states.isNotEmpty()) {
                    arrayField("states") {
                        states.forEach {
                            obj {
                                field("key", it.getKey(dashboardId, uuid))
                                field("value", it.getEncodedValue())
                            }
                        }
                    }
                }
                field("title", title)
                field("type", type)
            }

            return Widget(uuid)
        }

        override fun widgetInteraction(type: InteractionType, provider: Widget, receiver: Widget) {
            widgetInteractions.add(type, provider, receiver)
        }

        override fun resourceKindEntry(resourceType: IVROpsResourceType) =
            resourceKindEntries.get(resourceType.adapterKind, resourceType.resourceKind)

        override fun Json.Object.withMetrics(metrics: List<Metric>) {
            objectField("metric") {
                field("mode", "resourceKind")
                arrayField("resourceKindMetrics") {
                    metrics.forEachIndexed { index, metric ->
                        obj {
                            field("colorMethod", 1)
                            // The suffix is the metric's position in the list, so the third metric
                            // gets extModel1266-2.
                            field("id", "extModel1266-$index")
                            field("isStringMetric", metric.isString)
                            field("metricKey",metric.metricKey)
                            field("label", metric.metricLabel)
                            nullField("metricUnitId")
                            nullField("orangeBound")
                            nullField("redBound")
                            // Registers the resource kind in the file-wide entries, so it appears
                            // there even when only a metric uses it.
                            field("resourceKindId", resourceKindEntry(metric.resourceType))
                            field("resourceKindName", metric.resourceType.resourceKind)
                            nullField("unit")
                            nullField("yellowBound")
                        }
                    }
                }
            }
        }

        fun Json.Object.withAdditionalColumns(columns: List<Column>) {
            arrayField("additionalColumns") {
                columns.forEach {
                    obj {
                        field("boxLabel", it.boxLabel)
                        field("metricKey", it.metricKey)
                        field("metricName", it.metricName)
                        field("resourceKindId", it.resourceKindId)
                    }
                }
            }
        }
    }
}
