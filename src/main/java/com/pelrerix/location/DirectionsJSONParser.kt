package com.pelrerix.location

import org.json.JSONObject

/**
 * Reads a Google Directions API reply: for each route, the points of all its steps (legs ->
 * steps -> polyline.points, in the encoded polyline format), each as a map with "lat" and "lng".
 */
class DirectionsJSONParser {

    fun parse(jObject: JSONObject): List<List<HashMap<String, String>>> {
        val routes = ArrayList<List<HashMap<String, String>>>()
        val jRoutes = jObject.getJSONArray("routes")
        for (i in 0 until jRoutes.length()) {
            val path = ArrayList<HashMap<String, String>>()
            val jLegs = jRoutes.getJSONObject(i).getJSONArray("legs")
            for (j in 0 until jLegs.length()) {
                val jSteps = jLegs.getJSONObject(j).getJSONArray("steps")
                for (k in 0 until jSteps.length()) {
                    val polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points")
                    for (point in decodePoly(polyline)) {
                        val latLng = HashMap<String, String>()
                        latLng["lat"] = point.first.toString()
                        latLng["lng"] = point.second.toString()
                        path.add(latLng)
                    }
                }
            }
            routes.add(path)
        }
        return routes
    }

    /**
     * Google's encoded polyline algorithm: each coordinate is the difference from the previous
     * one, times 1e5, zigzag-encoded in chunks of 5 bits (plus 63, 0x20 marks a following chunk).
     */
    private fun decodePoly(encoded: String): List<Pair<Double, Double>> {
        val poly = ArrayList<Pair<Double, Double>>()
        var index = 0
        fun nextDelta(): Int {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            lat += nextDelta()
            lng += nextDelta()
            poly.add(Pair(lat / 1E5, lng / 1E5))
        }
        return poly
    }
}
