package com.draralio.net.fileUpload

/**
 * Upload states passed to uploadFile's callback along with a 0–100 progress value.
 */
enum class FileUploadState {
    /**
     *正在上传
     */
    UPLOADING,

    /**
     *上传错误
     */
    ERROR,

    /**
     *上传成功
     */
    SUCCESS
}
