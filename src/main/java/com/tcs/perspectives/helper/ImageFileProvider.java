package com.tcs.perspectives.helper;

import androidx.core.content.FileProvider;

/**
 * The FileProvider behind the "com.tcs.perspectives.helper.ImageFileProvider" authority, which
 * shares the infographic images saved under ThoughtLeadershipPictures/.
 */
public class ImageFileProvider extends FileProvider {
}
