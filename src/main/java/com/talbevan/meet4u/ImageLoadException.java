/*
 * Checked exception that uploadPhoto can throw; PhotoUploadManager.startUpload catches and logs
 * it.
 */
package com.talbevan.meet4u;

public class ImageLoadException extends Exception {
}
