/*
 * Gson maps a JSON response onto these classes: an error flag, a message holding package and test
 * lists, and an untyped trending list. Gson fills fields reflectively by the names in
 * SerializedName, so prices, counts and ids arrive as strings and must be parsed before any
 * arithmetic.
 */
package com.pelrerix.model

import com.google.gson.annotations.SerializedName

data class PopularTestPkgModel(

    @field:SerializedName("error")
    val error: Boolean,

    @field:SerializedName("message")
    val message: Message,


    @field:SerializedName("trendingpackages")
    val trendingpackages: List<Any>
) {
    data class Message(

        @field:SerializedName("packages")
        val packages: List<Package>,

        @field:SerializedName("tests")
        val tests: List<Test>
    )

    data class Package(

        @field:SerializedName("package_cost")
        val package_cost: String,

        @field:SerializedName("package_id")
        val package_id: String,

        @field:SerializedName("package_mrp")
        val package_mrp: String,

        @field:SerializedName("package_parameters")
        val package_parameters: List<Any>,

        @field:SerializedName("package_parameters_new")
        val package_parameters_new: List<PackageParametersNew>,

        @field:SerializedName("param_count")
        val param_count: String,

        @field:SerializedName("pathlab_id")
        val pathlab_id: String,

        @field:SerializedName("pathlab_pkg_id")
        val pathlab_pkg_id: String,

        @field:SerializedName("pathname")
        val pathname: String,

        @field:SerializedName("pkg_description")
        val pkg_description: String,

        @field:SerializedName("pkgimage")
        val pkgimage: String,

        @field:SerializedName("popular")
        val popular: String,

        @field:SerializedName("test_name")
        val test_name: String,

        @field:SerializedName("icmr_regno")
        val icmr_regno:String
    )

    data class Test(

        @field:SerializedName("pathlab_id")
        val pathlab_id: String,

        @field:SerializedName("pathtest_id")
        val pathtest_id: String,

        @field:SerializedName("popular")
        val popular: String,

        @field:SerializedName("test_cost")
        val test_cost: String,

        @field:SerializedName("test_name")
        val test_name: String,

        var color: String? = null,

        @field:SerializedName("pkgimage")
        val pkgimage: String? = null,

        var text_color: String? = null
    )

    data class PackageParametersNew(

        @field:SerializedName("name")
        val name: String
    )
}
