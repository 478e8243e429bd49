/*
 * Crops the image file named by the "path" extra to a square and hands the result back to the
 * caller. The image loads asynchronously into the CropImageView. The save action stays hidden
 * until loading completes, and tapping it writes the crop to a new temp JPEG in the cache
 * directory. When cropping finishes, the outcome is wrapped in a CropImage.ActivityResult and
 * returned with the caller's own extras. The result code is RESULT_OK or the library's error code,
 * and the activity then finishes.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

public class ImageCropActivity extends BaseActivity
        implements CropImageView.OnSetImageUriCompleteListener
        , CropImageView.OnCropImageCompleteListener {
    private TextView saveText;
    private CropImageView cropView;


    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i == R.id.tv_setting1) {
                // A fresh temp file is created on each save, so earlier crops are not overwritten.
                Uri uri = getOutputUri();
                cropView.saveCroppedImageAsync(uri);
            }
        }
    };

    private Uri getOutputUri() {
        Uri outputUri = null;
        try {
            // Returns null if the temp file can't be created; the IOException is only printed.
            outputUri = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputUri;
    }

    private Intent getResultIntent(
            Uri uri, Exception error, int sampleSize) {
        CropImage.ActivityResult result =
                new CropImage.ActivityResult(
                        cropView.getImageUri(),
                        uri,
                        error,
                        cropView.getCropPoints(),
                        cropView.getCropRect(),
                        cropView.getRotatedDegrees(),
                        cropView.getWholeImageRect(),
                        sampleSize);
        Intent intent = new Intent();
        // Copies the extras that launched this activity into the result, so the caller gets them
        // back alongside the crop.
        intent.putExtras(getIntent());
        intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result);
        return intent;
    }

    private void setResult(Uri uri, Exception error, int sampleSize) {
        // Any cropping error switches the result code to the library's error code, while the
        // intent still carries the details.
        int resultCode = error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
        setResult(resultCode, getResultIntent(uri, error, sampleSize));
        finish();
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        setResult(result.getUri(), result.getError(), result.getSampleSize());
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Shown once loading has finished, whether or not an error was reported, so saving isn't
        // offered before an image is set.
        saveText.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_crop;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("图片裁剪");
        saveText = findViewById(R.id.tv_setting1);
        saveText.setText("保存");
        saveText.setVisibility(View.GONE);
        saveText.setOnClickListener(saveClickListener);

        String imagePath = getIntent().getStringExtra("path");
        // The path extra must be present; a null path makes the File constructor throw.
        Uri imageUri = Uri.fromFile(new File(imagePath));

        cropView = findViewById(R.id.cropImageView);
        // Fixes the crop frame to a 1:1 ratio.
        cropView.setAspectRatio(1, 1);
        cropView.setImageUriAsync(imageUri);
    }

    @Override
    protected void initData() {
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);
    }

    @Override
    protected void initListener() {

    }
}
