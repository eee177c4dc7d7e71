package com.pelrerix.imageloader

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Keeps downloaded report files in the folder "reports" of the app's files folder, which the
 * FileProvider "com.pelrerix.provider" shares (res/xml/provider_paths.xml).
 */
class ReportMgr private constructor(context: Context) {

    private val reportDir = File(context.filesDir, "reports")

    /**
     * The file of a report, whether it exists or not.
     */
    fun getFile(fileName: String): File = File(reportDir, fileName)

    fun isFileExists(fileName: String): Boolean = getFile(fileName).exists()

    fun getAbsoluteFilePath(fileName: String): String? = getFile(fileName).absolutePath

    /**
     * An empty file for a report; a file of the same name is replaced.
     */
    @Throws(IOException::class)
    fun createNewFile(fileName: String): File {
        if (!reportDir.exists() && !reportDir.mkdirs()) {
            throw IOException("Cannot create $reportDir")
        }
        val file = getFile(fileName)
        if (file.exists()) {
            file.delete()
        }
        if (!file.createNewFile()) {
            throw IOException("Cannot create $file")
        }
        return file
    }

    /**
     * Deletes every cached report (on logout).
     */
    fun clearApplicationData() {
        reportDir.deleteRecursively()
    }

    companion object {
        private var instance: ReportMgr? = null

        @Synchronized
        fun getInstance(context: Context): ReportMgr {
            if (instance == null) {
                instance = ReportMgr(context.applicationContext)
            }
            return instance!!
        }
    }
}
