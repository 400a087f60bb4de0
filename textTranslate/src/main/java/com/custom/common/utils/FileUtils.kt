/*
 * A set of static helpers works with files under external storage. createFile resolves sdCardPath
 * and makes the directory and then the file, and saveImgToFile uses it to write a JPEG. The other
 * helpers list, delete, read, or append to a path.
 */
package com.custom.common.utils

import android.graphics.Bitmap
import android.os.Environment
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

/**
 * use: 文件处理类
 */
object FileUtils {

    /**
     * 获取SD路径
     * @return SD路径
     */
    val sdCardPath: String
        get() {
            // When storage is not mounted, the literal "is null" is returned, so createFile builds
            // a relative path under that name.
            return if (checkSDCard()) {
                Environment.getExternalStorageDirectory().absolutePath
            } else {
                "is null"
            }
        }

    /**
     * 检查SD卡是否存在
     */
    private fun checkSDCard(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * 创建文件
     */
    fun createFile(dir: String, fileName: String): File {
        val file = File(sdCardPath + "/" + dir)
        if (!file.exists()) {
            // mkdir creates only the last level, and its result is not checked.
            file.mkdir()
        }
        val dic = File(file.absolutePath + "/" + fileName)
        try {
            if (!dic.exists()) {
                dic.createNewFile()
            }
        } catch (e: IOException) {
            // An IOException is only printed, and the File is still returned even though it may
            // not exist.
            e.printStackTrace()
        }

        return dic
    }

    /**
     * 获取文件列表
     */
    fun getFiles(path: String): Array<File>? {
        val file = File(path)
        if (file.exists()) {
            // listFiles gives null when the path is not a directory.
            return file.listFiles()
        }
        return null
    }

    /**
     * 删除文件
     */
    fun deleteFile(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            return file.delete()
        }
        return false
    }

    /**
     * 读取文件内容
     */
    fun readFile(path: String): String? {
        var tempString: String? = ""
        val file = File(path)
        if (file.exists()) {
            val randomFile = RandomAccessFile(file, "r")
            randomFile.seek(0)
            // RandomAccessFile.readLine drops line terminators, so the lines are joined with no
            // separator. It also turns each byte into one char, and re-encoding as ISO-8859-1
            // below recovers the raw bytes before they are decoded as UTF-8.
            tempString = randomFile.readLine()
            val stringBuffer = StringBuffer()
            while (tempString != null) {
                stringBuffer.append(tempString)
                tempString = randomFile.readLine()
            }
            randomFile.close()
            return String(stringBuffer.toString().toByteArray(charset("iso8859-1")),
                charset("utf-8"))
        }
        // A missing file gives null, but a file with no lines gives an empty string.
        return null
    }


    /**
     * 将字符串写入文件
     * @param file  文件
     * @param str   写入内容
     */
    fun writeFileString(file: File, str: String) {
        // Writing seeks to the current length, so text is appended. Nothing is written when the
        // file does not exist.
        if (file.exists()) {
            val randomFile = RandomAccessFile(file, "rw")
            randomFile.seek(file.length())
            randomFile.write(str.toByteArray())
            randomFile.close()
        }
    }

    /**
     * 保存bitmap至文件
     */
    fun saveImgToFile(bitmap: Bitmap?): File? {
        // The UUID loses its four dashes, giving 32 hex characters plus ".jpg", saved in the
        // "image" directory.
        val imageName = UUID.randomUUID().toString().replace("-".toRegex(), "") + ".jpg"
        val file = createFile("image", imageName)

        var fos: FileOutputStream? = null

        try {

            fos = FileOutputStream(file)

            // JPEG quality is 100. A null bitmap or a failed compress still returns the created,
            // empty file.
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush()
            }
        } catch (e: FileNotFoundException) {
            // The file is deleted and null is returned, so a failed save is not taken for a saved one.
            if (file.exists()) {
                file.delete()
            }
            return null
        } catch (e: IOException) {
            if (file.exists()) {
                file.delete()
            }
            return null
        } finally {
            // The stream is closed on every path, including both early returns.
            closeStream(fos)
        }
        return file
    }

    private fun closeStream(out: Closeable?) {
        // Errors while closing are printed and swallowed.
        try {
            out?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }
}
