/*
 * Fills a JSON object with a green, yellow and red colour scale, and when isPercent is true also
 * fixes the range from 0 to 100.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class GreenToRedColors(private val isPercent:Boolean):(Json.Object)->Unit {

    override fun invoke(json: Json.Object) {
        json.field("startColor","00FF00")
        if(isPercent)
            json.field("maxValue", "100")
        json.field("middleColor", "FFFF00")
        if (isPercent)
            json.field("minValue","0")
        json.field("endColor", "FF0000")
    }

}
