/*
 * Lets the user attach one photo, taken with the camera or picked from the gallery, to the call
 * data and then send it. On creation it copies the saved settings into the static CallInformation
 * fields, including profile and document images that two background threads encode. Choosing a
 * source creates a temporary JPEG file, and its path is kept across recreation through the saved
 * instance state. When the picture comes back it is rotated from its EXIF orientation, scaled, and
 * shown. The "next" button Base64-encodes it into CallInformation and starts a RequestTask, whose
 * reply arrives in DataReceived.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class AttachmentActivity extends Activity implements DataReceivedListener {
  /**
   * Temporary JPEG created for the current pick. Camera output is written into it, and gallery
   * picks are copied into it, so EXIF can be read from a real file.
   */
  File photoFile = null;
  /**
   * Bitmap on screen after rotation and scaling. The rotate buttons replace it, and "next" encodes
   * it; while it is null, nothing is attached.
   */
  Bitmap thePhoto = null;
  String thePhotoFileName = null;
  /**
   * For the camera, the FileProvider URI of photoFile. After a gallery pick it is replaced by the
   * URI the picker returned.
   */
  Uri thePhotoUri = null;
  /**
   * Orientation read from photoFile: 0 when it is undefined or could not be read, otherwise an
   * ExifInterface ORIENTATION_* value.
   */
  int photoOrientation = 0;

  /**
   * Request codes that tell onActivityResult whether the result came from the gallery chooser or
   * from the camera.
   */
  private static final int SELECT_PICTURE = 11;
  private static final int TAKE_PICTURE = 13;

  ImageView attachment;
  Button addAttachment;
  Button goBack;
  Button goNext;
  TextView lblInfo;
  ImageButton btnRotateLeft;
  ImageButton btnRotateRight;
  View pnlImageRotation;

  Dialog addImageDialog;
  /**
   * Activity reference used as the Context for FileProvider.getUriForFile.
   */
  AttachmentActivity self = null;
  SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.third_step);

    self = this;
    attachment = findViewById(R.id.attachedImage);
    addAttachment = findViewById(R.id.addAttachment);
    goBack = findViewById(R.id.goBack);
    goNext = findViewById(R.id.goNext);
    lblInfo = findViewById(R.id.lblInfo);
    pnlImageRotation = findViewById(R.id.pnlImageRotation);
    btnRotateLeft = findViewById(R.id.btnRotateLeft);
    btnRotateRight = findViewById(R.id.btnRotateRight);

    goBack.setOnClickListener(buttonClickListener);
    goNext.setOnClickListener(buttonClickListener);
    addAttachment.setOnClickListener(buttonClickListener);
    btnRotateLeft.setOnClickListener(buttonClickListener);
    btnRotateRight.setOnClickListener(buttonClickListener);

    // A screen recreated while the camera or gallery was open gets its result into the same file.
    if (savedInstanceState != null && savedInstanceState.getString("thePhotoFileName") != null) {
      thePhotoFileName = savedInstanceState.getString("thePhotoFileName");
      photoFile = new File(thePhotoFileName);
    }

    // Get the settings.
    prefs = getSharedPreferences("safetynetEmergency", MODE_PRIVATE);
    // The returned threads are not joined here, so the profile and document fields fill in later,
    // in the background.
    UpdateCallInformationFromSettings(prefs, this);

    MainActivity.showApplicationLogo(this);
  }

  /**
   * Copies every saved setting into the static CallInformation fields, using "" for missing
   * strings. It then starts one thread for the profile image and one for the document image. Each
   * thread clears its four fields first and fills them only if the file exists and decodes.
   * Callers that need those images must join the returned threads before reading them.
   */
  public static Thread[] UpdateCallInformationFromSettings(SharedPreferences prefs, Activity activity) {
    CallInformation.employee = prefs.getString("employee", "");
    CallInformation.firstName = prefs.getString("firstName", "");
    CallInformation.middleName = prefs.getString("middleName", "");
    CallInformation.lastName = prefs.getString("lastName", "");
    CallInformation.maternalName = prefs.getString("maternalName", "");
    CallInformation.devicePhoneNumber = prefs.getString("phoneNumber", "");
    CallInformation.email = prefs.getString("mail", "");

    // Builds yyyy-MM-dd with zero-padded month and day, for example year 1985, month 3, day 7
    // becomes "1985-03-07". With nothing saved the result is "1900-01-01".
    CallInformation.dateOfBirth = prefs.getInt("year", 1900) + "-" +
      String.format("%02d", prefs.getInt("month", 1)) + "-" + String.format("%02d", prefs.getInt("day", 1));

    int gender = prefs.getInt("gender", 2);
    // 0 maps to "M" and 1 to "F". Any other value, including the default of 2, maps to "O".
    CallInformation.sex = gender == 0 ? "M" : gender == 1 ? "F" : "O";
    CallInformation.contact1Name = prefs.getString("contact1_name", "");
    CallInformation.contact2Name = prefs.getString("contact2_name", "");
    CallInformation.contact3Name = prefs.getString("contact3_name", "");
    CallInformation.contact4Name = prefs.getString("contact4_name", "");
    CallInformation.contact5Name = prefs.getString("contact5_name", "");

    CallInformation.contact1Phone = prefs.getString("contact1_phone", "");
    CallInformation.contact2Phone = prefs.getString("contact2_phone", "");
    CallInformation.contact3Phone = prefs.getString("contact3_phone", "");
    CallInformation.contact4Phone = prefs.getString("contact4_phone", "");
    CallInformation.contact5Phone = prefs.getString("contact5_phone", "");

    CallInformation.vehiclePlate = prefs.getString("vehicle_plate", "");
    CallInformation.vehicleState = prefs.getString("vehicle_state", "");
    CallInformation.vehicleVIN = prefs.getString("vehicle_vin", "");
    CallInformation.vehicleYear = prefs.getString("vehicle_year", "");
    CallInformation.vehicleMake = prefs.getString("vehicle_make", "");
    CallInformation.vehicleModel = prefs.getString("vehicle_model", "");
    CallInformation.vehicleColor = prefs.getString("vehicle_color", "");

    CallInformation.companyName = "";
    CallInformation.jobTitle = "";

    CallInformation.schoolName = prefs.getString("school_name", "");
    CallInformation.schoolPhone = prefs.getString("school_phone", "");
    CallInformation.schoolCounty = prefs.getString("school_county", "");
    CallInformation.schoolStreet = prefs.getString("school_street", "");
    CallInformation.schoolCity = prefs.getString("school_city", "");

    CallInformation.serviceTypeGroup = prefs.getString("service_type", "");

    CallInformation.documentDate = prefs.getString("documentTimeStamp", "");
    CallInformation.profileDate = prefs.getString("profileTimeStamp", "");

    // Document and profile images.
    Thread profileThread = new Thread() {
      @Override
      public void run() {
        try {
          // All four fields are reset first, so a missing profile.jpg leaves them null rather than
          // holding values from an earlier call. This includes profileDate, which the caller has
          // just set.
          CallInformation.profile = null;
          CallInformation.profileType = null;
          CallInformation.profileName = null;
          CallInformation.profileDate = null;

          //Decode the image file
          try (FileInputStream in = activity.openFileInput("profile.jpg")) {
            Bitmap theImage = BitmapFactory.decodeStream(in);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The stored image is re-encoded as JPEG at quality 85 and Base64 without line breaks,
            // the same encoding used for the attachment.
            theImage.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            CallInformation.profile = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

            CallInformation.profileType = "image/jpeg";
            CallInformation.profileName = "profile.jpg";
            CallInformation.profileDate = prefs.getString("profileTimeStamp", "");
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }
        } catch (Exception ex) {
          System.out.println(ex.getMessage());
        }
      }
    };
    profileThread.start();
    Thread documentThread = new Thread() {
      @Override
      public void run() {
        // Same steps as the profile thread, for document.jpg. It also clears documentDate, which
        // the caller has just set from the settings.
        CallInformation.document = null;
        CallInformation.documentType = null;
        CallInformation.documentName = null;
        CallInformation.documentDate = null;

        try {
          //Decode the image file
          try (FileInputStream in = activity.openFileInput("document.jpg")) {
            Bitmap theImage = BitmapFactory.decodeStream(in);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            theImage.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            CallInformation.document = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

            CallInformation.documentType = "image/jpeg";
            CallInformation.documentName = "document.jpg";
            CallInformation.documentDate = prefs.getString("documentTimeStamp", "");
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }
        } catch (Exception ex) {
          System.out.println(ex.getMessage());
        }
      }
    };
    documentThread.start();

    CallInformation.protocolVersion = "1";
    CallInformation.messageTimeStampUTC = Tools.getUtcNow();

    // Profile thread first, then document thread.
    return new Thread[]{profileThread, documentThread};
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The path is saved only while a pick is in progress; onCreate restores it under the same key.
    if (photoFile != null)
      outState.putString("thePhotoFileName", thePhotoFileName);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MainActivity.showApplicationLogo(this);
  }

  /**
   * Creates a uniquely named "incident*.jpg" in the app-specific external pictures directory. It
   * records the absolute path and a content URI under the APPLICATION_ID + ".fileprovider"
   * authority. On any failure it returns null and leaves both fields as they were.
   */
  public File createImageFile() {
    File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    try {
      File imageFile = File.createTempFile("incident", ".jpg", dir);
      thePhotoFileName = imageFile.getAbsolutePath();

      // Share the file with the camera app through a content URI.
      thePhotoUri = FileProvider.getUriForFile(self,
        BuildConfig.APPLICATION_ID + ".fileprovider",
        imageFile);
      return imageFile;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.addAttachment:
          String[] data = new String[]{getResources().getString(R.string.image_from_camera), getResources().getString(R.string.image_from_gallery)};
          ArrayAdapter adapter = new ArrayAdapter(AttachmentActivity.this, android.R.layout.simple_list_item_1, data);
          addImageDialog = new Dialog(AttachmentActivity.this);
          addImageDialog.setTitle(R.string.add_image_from);
          addImageDialog.setContentView(R.layout.list_view);
          ListView lstData = addImageDialog.findViewById(R.id.callsListView);
          lstData.setAdapter(adapter);
          // A temporary file is created for both choices. The camera writes straight into it
          // through EXTRA_OUTPUT; a gallery pick is copied into it in onActivityResult. Without a
          // file, the camera is not started.
          lstData.setOnItemClickListener((parent, view, position, id) -> {
            addImageDialog.cancel();
            photoFile = createImageFile();

            if (position == 0) {
              Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              if (photoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, thePhotoUri);
                startActivityForResult(intent, TAKE_PICTURE);
              }
            } else if (position == 1) {
              Intent chooseImageIntent = new Intent();
              chooseImageIntent.setType("image/*");
              chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
              startActivityForResult(Intent.createChooser(chooseImageIntent, getResources().getString(R.string.select_photo)), SELECT_PICTURE);
            }
          });
          addImageDialog.show();
          break;
        case R.id.goBack:
          finish();
          break;
        case R.id.goNext:
          // All controls are hidden so the report cannot be sent twice or changed while sending.
          goBack.setVisibility(View.GONE);
          goNext.setVisibility(View.GONE);
          btnRotateLeft.setVisibility(View.GONE);
          btnRotateRight.setVisibility(View.GONE);
          addAttachment.setVisibility(View.GONE);
          lblInfo.setText(getResources().getString(R.string.str_sending));

          // With no photo the image fields are left as they are, and the request is sent without a
          // new attachment.
          if (thePhoto != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            thePhoto.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            CallInformation.image = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

            CallInformation.imageType = "image/jpeg";
            CallInformation.imageName = "attachment.jpg";
          }

          String str = getResources().getString(R.string.str_sending);
          RequestTask requestTask = new RequestTask(AttachmentActivity.this, str);
          requestTask.execute("");
          break;
        case R.id.btnRotateLeft:
          // 270 degrees clockwise is the same as 90 degrees counter-clockwise. rotateImage
          // recycles the old bitmap, so the view is given the new one straight away.
          thePhoto = rotateImage(thePhoto, 270);
          attachment.setImageBitmap(thePhoto);
          break;
        case R.id.btnRotateRight:
          thePhoto = rotateImage(thePhoto, 90);
          attachment.setImageBitmap(thePhoto);
          break;
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    FileInputStream fs;
    Bitmap bmp = null;

    if (requestCode == TAKE_PICTURE) {
      if (resultCode == Activity.RESULT_OK) {
        try {
          // The camera returns no bitmap in the intent because EXTRA_OUTPUT was set. The full
          // image is read back from the file it wrote.
          fs = new FileInputStream(thePhotoFileName);
          bmp = BitmapFactory.decodeStream(fs);
          fs.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        CallInformation.imageDate = Tools.getUtcNow();
      }
    } else if (requestCode == SELECT_PICTURE) {
      if (resultCode == Activity.RESULT_OK) {
        thePhotoUri = data.getData();
        try {
          bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), thePhotoUri);

          // Write the image to the temporary incident file.
          FileOutputStream out = new FileOutputStream(thePhotoFileName);
          bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
          out.flush();
          out.close();

          CallInformation.imageDate = Tools.getUtcNow();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    // Runs for both sources when a bitmap was decoded. Orientation and scaling failures are
    // ignored, and the image is then shown as it is.
    if (bmp != null && photoFile != null) {
      try {
        photoOrientation = getImageOrientation(photoFile);
        bmp = rotateImageIfRequiredExif(bmp, photoFile, photoOrientation);
      } catch (Exception ex) {
        // ignore
      }

      try {
        // Scale the image.
        bmp = getResizedBitmap(bmp, 1024);
      } catch (Exception ex) {
        // ignore
      }

      // Update the image in the UI.
      attachment.setImageBitmap(bmp);
      thePhoto = bmp;

      // Show the rotation bar only if we were not able to successfully rotate the image.
      if (photoOrientation == 0) {
        pnlImageRotation.setVisibility(View.VISIBLE);
      } else {
        // Hide the rotation bar.
        pnlImageRotation.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Reads the EXIF orientation tag, with ORIENTATION_NORMAL when the tag is absent. Above API 23
   * it parses the open stream; on older versions it parses the file path. A 0 result tries
   * JfifUtil.getOrientation on the same stream. IOException or NullPointerException yields 0.
   */
  public static int getImageOrientation(File src) {
    try (FileInputStream inputStream = new FileInputStream(src)) {
      int orientation = android.media.ExifInterface.ORIENTATION_UNDEFINED;

      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
        android.media.ExifInterface exif = new android.media.ExifInterface(inputStream);
        orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
      } else {
        android.media.ExifInterface exif = new android.media.ExifInterface(src.getAbsolutePath());
        orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
      }

      if (orientation == 0) {
        orientation = JfifUtil.getOrientation(inputStream);
      }

      return orientation;
    } catch (IOException | NullPointerException e) {
      return 0;
    }
  }

  /**
   * Only the three pure rotation values produce a new bitmap. Normal, undefined and the flip or
   * transpose values return img unchanged.
   */
  public static Bitmap rotateImageIfRequiredExif(Bitmap img, File selectedImage, int orientation) {
    switch (orientation) {
      case android.media.ExifInterface.ORIENTATION_ROTATE_90:
        return rotateImage(img, 90);
      case android.media.ExifInterface.ORIENTATION_ROTATE_180:
        return rotateImage(img, 180);
      case android.media.ExifInterface.ORIENTATION_ROTATE_270:
        return rotateImage(img, 270);
      default:
        return img;
    }
  }

  /**
   * Rotates the whole bitmap clockwise by angle with filtering and recycles source. Callers must
   * drop every reference to source and use the returned bitmap.
   */
  private static Bitmap rotateImage(Bitmap source, int angle) {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    source.recycle();
    return bmp;
  }

  /**
   * Keeps the aspect ratio and sets the longer side to maxSize, or the height when the two sides
   * are equal. For example 4000x3000 (ratio 1.333) becomes 1024x768, 3000x4000 (ratio 0.75)
   * becomes 768x1024, and 500x250 becomes 1024x512.
   */
  public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
    int width = image.getWidth();
    int height = image.getHeight();

    float bitmapRatio = (float) width / (float) height;
    if (bitmapRatio > 1) {
      width = maxSize;
      height = (int) (width / bitmapRatio);
    } else {
      height = maxSize;
      width = (int) (height * bitmapRatio);
    }
    return Bitmap.createScaledBitmap(image, width, height, false);
  }

  @Override
  public void DataReceived(JSONArray data) {
    MainActivity.onMessageReceived(this, data, true);
  }
}
