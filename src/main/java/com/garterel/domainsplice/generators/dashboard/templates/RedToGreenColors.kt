package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

/**
 * Populates a json object with a red to yellow to green color range,
 * bounded to 0-100 when the values are percentages.
 *
 */
internal class RedToGreenColors(private val isPercent: Boolean) : (Json.Object) -> Unit
{
    override fun invoke(objectField: Json.Object)
    {
        with (objectField)
        {
            field("endColor", "00FF00")

            // Percent ranges get fixed 0–100 bounds. Otherwise no minValue or maxValue field is
            // written.
            if (isPercent)
            {
                field("maxValue", "100")
            }

            field("middleColor", "FFFF00")

            // This second check keeps minValue between middleColor and startColor, so keys stay
            // alphabetical.
            if (isPercent)
            {
                field("minValue", "0")
            }

            field("startColor", "FF0000")
        }
    }
}
