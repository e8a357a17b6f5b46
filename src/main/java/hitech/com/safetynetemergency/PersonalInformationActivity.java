/*
 * Edits the user's profile and, when needed, registers the phone number and confirms it with a
 * code sent by text message. onCreate loads every field from the private SharedPreferences file
 * and the saved profile.jpg and document.jpg images. OK checks the required fields, writes every
 * field back, and copies them, the last position from CallInformation and the Base64 images into
 * the static RegisterInformation fields. It then runs RegisterTask if the phone changed or was
 * never confirmed. Server replies reach DataReceived, which builds a confirmation dialog and
 * starts an SMS inbox poll that fills in the code. Shared state includes imageType, photoFile,
 * resultDialog, conf_code and the stopWatcherThread flag.
 */
package hitech.com.safetynetemergency;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DataReceivedListener so the tasks started here with this activity can hand it the
 * server's reply array through DataReceived.
 */
public class PersonalInformationActivity extends Activity implements DataReceivedListener {
    /**
     * Name of the private preferences file; onCreate opens it with the same literal. The keys
     * below are stored in it.
     */
    public final static String SHARED_PREFERENCES = "safetynetEmergency";
    public final static String SHARED_PREFERENCES_COMPANY = "company";
    public final static String SHARED_PREFERENCES_JOB_TITLE = "jobTitle";
    public final static String SHARED_PREFERENCES_EMAIL = "mail";
    public final static String SHARED_PREFERENCES_FIRST_NAME = "firstName";
    public final static String SHARED_PREFERENCES_MIDDLE_NAME = "middleName";
    public final static String SHARED_PREFERENCES_LAST_NAME = "lastName";
    public final static String SHARED_PREFERENCES_MATERNAL_NAME = "maternalName";
    public final static String SHARED_PREFERENCES_EMPLOYEE = "employee";
    public final static String SHARED_PREFERENCES_PHONE = "phoneNumber";
    public final static String SHARED_PREFERENCES_DAY = "day";
    public final static String SHARED_PREFERENCES_MONTH = "month";
    public final static String SHARED_PREFERENCES_YEAR = "year";
    public final static String SHARED_PREFERENCES_GENDER = "gender";
    /**
     * Holds "1" only after DataReceived sees a successful confirmation; the OK handler reads it
     * with the same literal to decide whether to register again.
     */
    public final static String SHARED_PREFERENCES_APP_REGISTRATION_ID = "APP_REGISTRATION_ID";
    public final static String SHARED_PREFERENCES_IS_FIRST_RUN = "app_is_first_run";
    /**
     * UTC time of the last accepted profile image, set in onActivityResult and sent as
     * RegisterInformation.profileDate; empty if no image was ever taken.
     */
    public final static String SHARED_PREFERENCES_PROFILE_PICTURE_DATETIME = "profileTimeStamp";
    /**
     * Same as the profile timestamp, but for the document image and
     * RegisterInformation.documentDate.
     */
    public final static String SHARED_PREFERENCES_DOCUMENT_PICTURE_DATETIME = "documentTimeStamp";
    public final static String SHARED_PREFERENCES_SCHOOL_CITY = "school_city";
    public final static String SHARED_PREFERENCES_SCHOOL_COUNTY = "school_county";
    public final static String SHARED_PREFERENCES_SCHOOL_NAME = "school_name";
    public final static String SHARED_PREFERENCES_SCHOOL_PHONE = "school_phone";
    public final static String SHARED_PREFERENCES_SCHOOL_STREET = "school_street";
    public final static String SHARED_PREFERENCES_SERVICE_TYPE = "service_type";
    public final static String SHARED_PREFERENCES_VEHICLE_COLOR = "vehicle_color";
    public final static String SHARED_PREFERENCES_VEHICLE_MAKE = "vehicle_make";
    public final static String SHARED_PREFERENCES_VEHICLE_MODEL = "vehicle_model";
    public final static String SHARED_PREFERENCES_VEHICLE_PLATE = "vehicle_plate";
    public final static String SHARED_PREFERENCES_VEHICLE_STATE = "vehicle_state";
    public final static String SHARED_PREFERENCES_VEHICLE_VIN = "vehicle_vin";
    public final static String SHARED_PREFERENCES_VEHICLE_YEAR = "vehicle_year";

    public final static String SHARED_PREFERENCES_CALL_HISTORY = "call_history";

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a camera
     * result from a gallery result.
     */
    public static final int TAKE_PICTURE = 13;
    public static final int SELECT_PICTURE = 11;

    /**
     * Camera target file, kept so onActivityResult can read its EXIF orientation. It is set to
     * null for gallery picks, so an older camera file never rotates a gallery image.
     */
    File photoFile = null;
    Button okButton, cancelButton;
    SharedPreferences prefs;
    EditText company, jobTitle, email, phoneNumber, firstName, middleName, lastName, maternalName, employee;
    LinearLayout pnlVehicleInfo;
    LinearLayout dob;
    EditText vehiclePlate;
    Spinner vehicleState;
    EditText vehicleVIN;
    EditText vehicleYear;
    EditText vehicleMake;
    EditText vehicleModel;
    Spinner vehicleColor;
    Spinner serviceType;
    LinearLayout pnlSchoolInfo;
    EditText schoolName;
    EditText schoolPhone;
    EditText schoolCounty;
    EditText schoolStreet;

    EditText schoolCity;
    TextView dateOfBirth;
    RadioGroup radioButtonGroup;
    Button emergencyContactsButton;
    ImageView profilePicture, documentPicture;
    Bitmap thePhoto = null, theDocument = null;
    Dialog addImageDialog;
    /**
     * Absolute path of the camera temp file; it is saved in onSaveInstanceState so the camera
     * result can still be read after the screen is recreated.
     */
    String thePhotoFileName = null;
    /**
     * Date of birth; month is 1-based (1 = January), while DatePicker months are 0-based, so
     * conversions happen at the dialog and in onDateSet.
     */
    int day, month, year;
    PersonalInformationActivity self = null;
    /**
     * True when OK must send a registration: the phone text changed, or the stored registration
     * flag is not "1".
     */
    Boolean wasPhoneModified = false;
    /**
     * Phone number as formatted for display at load time, compared with the field's raw text on
     * OK.
     */
    String oldPhoneNumber = "";
    /**
     * Null when no confirmation dialog exists; DataReceived uses this to choose between building
     * the dialog and handling a code-submission reply.
     */
    Dialog resultDialog = null;
    /**
     * Message line inside the confirmation dialog; it is only set once that dialog has been built.
     */
    TextView mess = null;
    /**
     * Either "profile" or "document". It is set before an image is requested and chooses both the
     * ImageView and the private file name (imageType + ".jpg") that the result goes to.
     */
    private String imageType = "";
    /**
     * One listener serves every clickable view; it dispatches on the view id.
     */
    private final View.OnClickListener onButtonClickedListener
            = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.profilePicture: {
                    imageType = "profile";
                    AcquireImage();
                    break;
                }
                case R.id.documentPicture: {
                    imageType = "document";
                    AcquireImage();
                    break;
                }
                case R.id.setDOB: {
                    // The picker takes a 0-based month, so stored month 3 (March) opens at index
                    // 2.
                    new DatePickerDialog(PersonalInformationActivity.this, myDateListener, year, month - 1, day).show();
                    break;
                }
                case R.id.emergencyContactsButton: {
                    Intent intent = new Intent(PersonalInformationActivity.this, EmergencyContactsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.cancelButton: {
                    GoBackToMainActivity();
                    break;
                }
                case R.id.lblPrivacyNote: {
                    // Config.privacyNoteUrl is a string resource id; its text is parsed as the URL
                    // to open in a viewer.
                    Uri uri = Uri.parse(getResources().getString(Config.privacyNoteUrl));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
                }
                case R.id.lblTermsAndConditions: {
                    Uri uri = Uri.parse("https://www.vendor.example");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
                }
                case R.id.okButton: {
                    final Thread profileThread;
                    final Thread documentThread;

                    // Returns the content descriptions of empty required fields; an empty list
                    // lets the save proceed.
                    ArrayList<String> missingFields = checkRequiredFields();
                    if (missingFields.size() > 0) {
                        // Lists each missing field on its own line under the localized prompt;
                        // nothing is saved in this case.
                        Toast.makeText(PersonalInformationActivity.this, getResources().getString(R.string.personal_activity_fill_in_required_fields) + ":\n" + String.join("\n", missingFields), Toast.LENGTH_LONG).show();
                    } else {
                        int selectedId = radioButtonGroup.getCheckedRadioButtonId();
                        View radioButton = radioButtonGroup.findViewById(selectedId);
                        // Position of the checked button among the group's children; it is stored
                        // as the gender and mapped below to M, F or O.
                        int idx = radioButtonGroup.indexOfChild(radioButton);

                        String regFlag = prefs.getString("APP_REGISTRATION_ID", "");
                        // Any stored value other than "1", including the default "", counts as not
                        // registered.
                        boolean hasRegId = regFlag != null && regFlag.equals("1");

                        // The formatted text loaded in onCreate equals oldPhoneNumber when
                        // untouched, so an unedited number only registers if the flag is not "1".
                        // Any edit to the text, even formatting, counts as a change.
                        wasPhoneModified = !phoneNumber.getText().toString().equals(oldPhoneNumber) || !hasRegId;
                        // Each key is written through its own editor; apply() commits to memory at
                        // once and to disk in the background.
                        prefs.edit().putString(SHARED_PREFERENCES_EMPLOYEE, employee.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_FIRST_NAME, firstName.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_MIDDLE_NAME, middleName.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_LAST_NAME, lastName.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_MATERNAL_NAME, maternalName.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_EMAIL, email.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_COMPANY, company.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_JOB_TITLE, jobTitle.getText().toString()).apply();
                        // The stored phone is the cleaned form from Tools.cleanupPhoneNumber;
                        // onCreate turns it back into display form with Tools.formatPhoneNumber.
                        prefs.edit().putString(SHARED_PREFERENCES_PHONE, Tools.cleanupPhoneNumber(phoneNumber.getText().toString(), PersonalInformationActivity.this)).apply();
                        // The gender is stored as a child index, and onCreate reads it back with
                        // getChildAt.
                        prefs.edit().putInt(SHARED_PREFERENCES_GENDER, idx).apply();

                        // Stores the 1-based month kept by onDateSet.
                        prefs.edit().putInt(SHARED_PREFERENCES_DAY, day).apply();
                        prefs.edit().putInt(SHARED_PREFERENCES_MONTH, month).apply();
                        prefs.edit().putInt(SHARED_PREFERENCES_YEAR, year).apply();

                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_PLATE, vehiclePlate.getText().toString()).apply();
                        // The vehicle state and color are written as empty strings; the selections
                        // of those two spinners are not read here.
                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_STATE, "").apply();
                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_VIN, vehicleVIN.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_YEAR, vehicleYear.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_MAKE, vehicleMake.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_MODEL, vehicleModel.getText().toString()).apply();
                        prefs.edit().putString(SHARED_PREFERENCES_VEHICLE_COLOR, "").apply();

                        // The service type spinner holds Map.Entry items from
                        // LinkedHashMapAdapter; the key is the table row id. The blank first entry
                        // saves "".
                        if (serviceType.getSelectedItem() != null)
                            prefs.edit().putString(SHARED_PREFERENCES_SERVICE_TYPE, ((Map.Entry<String, String>) serviceType.getSelectedItem()).getKey()).apply();
                        else
                            prefs.edit().putString(SHARED_PREFERENCES_SERVICE_TYPE, "").apply();

                        // The school block only runs when the layout has those fields; the view
                        // lookups in onCreate set them.
                        if (schoolName != null) {
                            prefs.edit().putString(SHARED_PREFERENCES_SCHOOL_NAME, schoolName.getText().toString()).apply();
                            prefs.edit().putString(SHARED_PREFERENCES_SCHOOL_PHONE, schoolPhone.getText().toString()).apply();
                            prefs.edit().putString(SHARED_PREFERENCES_SCHOOL_COUNTY, schoolCounty.getText().toString()).apply();
                            prefs.edit().putString(SHARED_PREFERENCES_SCHOOL_STREET, schoolStreet.getText().toString()).apply();
                            prefs.edit().putString(SHARED_PREFERENCES_SCHOOL_CITY, schoolCity.getText().toString()).apply();
                        }

                        // RegisterInformation's static fields form the registration request. The
                        // location fields are copied from CallInformation's last recorded values.
                        RegisterInformation.deviceLocaleID = getResources().getConfiguration().locale.getLanguage();
                        RegisterInformation.protocolVersion = "1";
                        RegisterInformation.devicePhoneNumber = Tools.cleanupPhoneNumber(phoneNumber.getText().toString(), PersonalInformationActivity.this);
                        RegisterInformation.latitude = CallInformation.latitude;
                        RegisterInformation.longitude = CallInformation.longitude;
                        RegisterInformation.accuracy = CallInformation.accuracy;
                        RegisterInformation.date = CallInformation.positionTimeStamp;
                        RegisterInformation.altitude = CallInformation.altitude;
                        RegisterInformation.altitudeAccuracy = CallInformation.altitudeAccuracy;
                        RegisterInformation.horizontalVelocity = CallInformation.horizontalVelocity;
                        RegisterInformation.verticalVelocity = CallInformation.verticalVelocity;
                        RegisterInformation.heading = CallInformation.heading;
                        RegisterInformation.streetAddress = CallInformation.streetAddress;
                        RegisterInformation.city = CallInformation.city;
                        RegisterInformation.state = CallInformation.state;
                        RegisterInformation.county = CallInformation.county;
                        RegisterInformation.country = CallInformation.country;
                        RegisterInformation.postalCode = CallInformation.postalCode;
                        // RegisterInformation.serviceType is sent empty, although the selected
                        // service type was stored in preferences above.
                        RegisterInformation.serviceType = "";
                        RegisterInformation.employee = employee.getText().toString();
                        RegisterInformation.firstName = firstName.getText().toString();
                        RegisterInformation.middleName = middleName.getText().toString();
                        RegisterInformation.lastName = lastName.getText().toString();
                        RegisterInformation.maternalName = maternalName.getText().toString();
                        RegisterInformation.email = email.getText().toString();
                        RegisterInformation.company = company.getText().toString();
                        RegisterInformation.jobTitle = jobTitle.getText().toString();
                        // The date is not zero-padded; 7 March 1990 is sent as "1990-3-7".
                        RegisterInformation.dateOfBirth = year + "-" + month + "-" + day;
                        // A child index of 0 gives "M", 1 gives "F", and any other index gives
                        // "O".
                        RegisterInformation.sex = idx == 0 ? "M" : (idx == 1 ? "F" : "O");
                        RegisterInformation.notes = "";

                        // Build metadata: the app version, the build time from
                        // BuildConfig.TIMESTAMP, and the current UTC time of this message.
                        RegisterInformation.buildVersion = Tools.getAppVersion(PersonalInformationActivity.this);
                        RegisterInformation.buildTimeStamp = Tools.formatDateTime(new Date(BuildConfig.TIMESTAMP));
                        RegisterInformation.messageTimeStampUTC = Tools.getUtcNow();

                        // The two images are decoded and encoded on separate threads. Both threads
                        // are joined before registering, so the RegisterInformation image fields are
                        // complete when they are sent. The UI thread blocks until both
                        // threads finish.
                        profileThread = new Thread() {
                            public void run() {
                                try {
                                    // Reads the private file written by
                                    // createDirectoryAndSaveFile. If no profile image was ever
                                    // saved, the file is missing and the profile fields of
                                    // RegisterInformation keep whatever they held.
                                    try (FileInputStream in = openFileInput("profile.jpg")) {
                                        Bitmap photo = BitmapFactory.decodeStream(in);
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        // Re-encodes the image as JPEG at quality 85 before Base64
                                        // encoding.
                                        photo.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
                                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                                        // NO_WRAP yields one line with no line breaks.
                                        RegisterInformation.profile = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                                        RegisterInformation.profileType = "image/jpeg";
                                        RegisterInformation.profileName = "profile.jpg";
                                        // Empty if no timestamp was stored.
                                        RegisterInformation.profileDate = prefs.getString(SHARED_PREFERENCES_PROFILE_PICTURE_DATETIME, "");
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    System.out.println(e.getMessage());
                                }
                            }
                        };
                        profileThread.start();
                        // Same steps as the profile thread, for document.jpg and the document
                        // fields of RegisterInformation.
                        documentThread = new Thread() {
                            public void run() {
                                try {
                                    try (FileInputStream in = openFileInput("document.jpg")) {
                                        Bitmap photo = BitmapFactory.decodeStream(in);
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        photo.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
                                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                                        RegisterInformation.document = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                                        RegisterInformation.documentType = "image/jpeg";
                                        RegisterInformation.documentName = "document.jpg";
                                        RegisterInformation.documentDate = prefs.getString(SHARED_PREFERENCES_DOCUMENT_PICTURE_DATETIME, "");
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    System.out.println(e.getMessage());
                                }
                            }
                        };
                        documentThread.start();
                        // Waits for both encoders. An interrupt skips the remaining join, so the
                        // document fields may still be unset when they are sent.
                        try {
                            profileThread.join();
                            documentThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A new or unconfirmed phone is registered: DataReceived then asks for the
                        // texted code. Otherwise the screen closes.
                        if (wasPhoneModified)
                            new RegisterTask(PersonalInformationActivity.this, getResources().getString(R.string.str_sending)).execute("");
                        else
                            GoBackToMainActivity();
                        break;
                    }
                }
            }
        }
    };
    /**
     * Code field of the confirmation dialog; it stays null until DataReceived builds the dialog.
     * The SMS poll fills it.
     */
    EditText conf_code = null;
    /**
     * Makes sure the permission prompt is shown at most once per activity instance; after a
     * denial, later checks return false without asking again.
     */
    private boolean alreadyRequested = false;
    /**
     * Ends the SMS poll loop. GoBackToMainActivity and a filled-in code set it; the dialog's
     * reload icon clears it.
     */
    private boolean stopWatcherThread = false;
    /**
     * Main-thread handler saved by watchForNewTextMessages so onRequestPermissionsResult can start
     * the poll after the prompt.
     */
    private Handler dialogHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_information_layout);
        self = this;
        // A screen recreated while the camera or gallery was open still knows what the result is for.
        if (savedInstanceState != null) {
            // Restores the pending image target and camera path, so a result that arrives after
            // recreation still finds its file.
            imageType = savedInstanceState.getString("imageType", "");
            thePhotoFileName = savedInstanceState.getString("thePhotoFileName");
            if (thePhotoFileName != null)
                photoFile = new File(thePhotoFileName);
        }
        // Same file name as SHARED_PREFERENCES; every key below is read from and written to it.
        prefs = this.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

        employee = findViewById(R.id.employee);
        firstName = findViewById(R.id.firstName);
        middleName = findViewById(R.id.middleName);
        lastName = findViewById(R.id.lastName);
        maternalName = findViewById(R.id.maternalName);
        email = findViewById(R.id.email);
        company = findViewById(R.id.company);
        jobTitle = findViewById(R.id.jobTitle);
        phoneNumber = findViewById(R.id.phoneNumber);
        dateOfBirth = findViewById(R.id.dateOfBirth);
        profilePicture = findViewById(R.id.profilePicture);
        emergencyContactsButton = findViewById(R.id.emergencyContactsButton);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
        radioButtonGroup = findViewById(R.id.radioGroup);
        dob = findViewById(R.id.setDOB);
        documentPicture = findViewById(R.id.documentPicture);
        // The document image and its label are hidden; the click listener is still attached below.
        documentPicture.setVisibility(View.GONE);
        findViewById(R.id.lblDocumentPicture).setVisibility(View.GONE);


        pnlVehicleInfo = findViewById(R.id.pnlVehicleInfo);
        vehiclePlate = findViewById(R.id.vehiclePlate);
        vehicleState = findViewById(R.id.vehicleState);
        vehicleVIN = findViewById(R.id.vehicleVin);
        vehicleYear = findViewById(R.id.vehicleYear);
        vehicleMake = findViewById(R.id.vehicleMake);
        vehicleModel = findViewById(R.id.vehicleModel);
        vehicleColor = findViewById(R.id.vehicleColor);
        serviceType = findViewById(R.id.serviceType);

        pnlSchoolInfo = findViewById(R.id.pnlSchoolInfo);
        schoolName = findViewById(R.id.schoolName);
        schoolPhone = findViewById(R.id.schoolPhone);
        schoolCounty = findViewById(R.id.schoolCounty);
        schoolStreet = findViewById(R.id.schoolStreet);
        schoolCity = findViewById(R.id.schoolCity);

        pnlSchoolInfo.setVisibility(View.GONE);
        // Every listed view gets the same delegate, which makes its content description the spoken
        // text.
        setAccessibilityDelegates(new View[]
                {
                        employee, firstName, middleName, lastName, maternalName, email, company, jobTitle, phoneNumber, dateOfBirth, profilePicture, okButton, cancelButton, radioButtonGroup, dob,
                        pnlVehicleInfo, vehiclePlate, vehicleState, serviceType, vehicleVIN, vehicleYear, vehicleMake, vehicleModel, vehicleColor,
                        schoolName, schoolPhone, schoolCounty, schoolStreet, schoolCity, documentPicture, emergencyContactsButton
                }
        );

        TextView lblPrivacyNote = findViewById(R.id.lblPrivacyNote);
        lblPrivacyNote.setVisibility(View.VISIBLE);
        lblPrivacyNote.setOnClickListener(onButtonClickedListener);
        TextView lblTermsAndConditions = findViewById(R.id.lblTermsAndConditions);
        // The terms link is hidden but still wired to the shared listener.
        lblTermsAndConditions.setVisibility(View.GONE);
        lblTermsAndConditions.setOnClickListener(onButtonClickedListener);

        Bitmap photo = null;
        // IOException, including FileNotFoundException when no image was saved, leaves the
        // layout's default image in place.
        try (FileInputStream in = openFileInput("profile.jpg")) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photo != null)
            profilePicture.setImageBitmap(photo);

        Bitmap document = null;
        try (FileInputStream in = openFileInput("document.jpg")) {
            document = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document != null)
            documentPicture.setImageBitmap(document);

        // Hide the "Employee Number" fields.
        final LinearLayout pnlEmployeeNumber = findViewById(R.id.pnlEmployeeNumber);
        pnlEmployeeNumber.setVisibility(View.GONE);

        employee.setText(prefs.getString(SHARED_PREFERENCES_EMPLOYEE, ""));
        firstName.setText(prefs.getString(SHARED_PREFERENCES_FIRST_NAME, ""));
        middleName.setText(prefs.getString(SHARED_PREFERENCES_MIDDLE_NAME, ""));
        lastName.setText(prefs.getString(SHARED_PREFERENCES_LAST_NAME, ""));
        maternalName.setText(prefs.getString(SHARED_PREFERENCES_MATERNAL_NAME, ""));
        email.setText(prefs.getString(SHARED_PREFERENCES_EMAIL, ""));
        company.setText(prefs.getString(SHARED_PREFERENCES_COMPANY, ""));
        jobTitle.setText(prefs.getString(SHARED_PREFERENCES_JOB_TITLE, ""));
        // The stored cleaned number is shown formatted. oldPhoneNumber keeps that formatted form
        // so OK can compare it with the field's text.
        String thePhone = Tools.formatPhoneNumber(prefs.getString(SHARED_PREFERENCES_PHONE, ""), this);
        oldPhoneNumber = thePhone;
        phoneNumber.setText(thePhone);
        // The default child index 2 selects the third button when no gender was stored. The cast
        // requires that child to be a RadioButton.
        RadioButton gender = (RadioButton) radioButtonGroup.getChildAt(prefs.getInt(SHARED_PREFERENCES_GENDER, 2));
        gender.setChecked(true);
        // Defaults to 1950-1-1 when no date of birth was stored.
        day = prefs.getInt(SHARED_PREFERENCES_DAY, 1);
        month = prefs.getInt(SHARED_PREFERENCES_MONTH, 1);
        year = prefs.getInt(SHARED_PREFERENCES_YEAR, 1950);
        dateOfBirth.setText(year + "-" + month + "-" + day);
        emergencyContactsButton.setOnClickListener(onButtonClickedListener);
        okButton.setOnClickListener(onButtonClickedListener);
        cancelButton.setOnClickListener(onButtonClickedListener);
        profilePicture.setOnClickListener(onButtonClickedListener);
        documentPicture.setOnClickListener(onButtonClickedListener);
        dob.setOnClickListener(onButtonClickedListener);
        // The vehicle panel is hidden, but OK still saves its fields.
        pnlVehicleInfo.setVisibility(View.GONE);
        profilePicture.setVisibility(View.VISIBLE);

        // Fills the service type spinner from the cached SERVICE_TYPE table and selects the stored
        // row id.
        setSpinnerDataAndValue("SERVICE_TYPE", serviceType, prefs.getString(SHARED_PREFERENCES_SERVICE_TYPE, ""));
        // The AllCaps filter turns typed letters into upper case in the VIN and plate fields.
        vehicleVIN.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vehiclePlate.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        if (schoolName != null) {
            schoolName.setText(prefs.getString(SHARED_PREFERENCES_SCHOOL_NAME, ""));
            schoolPhone.setText(prefs.getString(SHARED_PREFERENCES_SCHOOL_PHONE, ""));
            schoolCounty.setText(prefs.getString(SHARED_PREFERENCES_SCHOOL_COUNTY, ""));
            schoolStreet.setText(prefs.getString(SHARED_PREFERENCES_SCHOOL_STREET, ""));
            schoolCity.setText(prefs.getString(SHARED_PREFERENCES_SCHOOL_CITY, ""));
        }

        // Marks the required fields through their hint text.
        updateRequiredFields();

        // Position 0 clears the choice in each spinner.
        findViewById(R.id.vehicleColorRemove).setOnClickListener(view -> vehicleColor.setSelection(0)
        );
        findViewById(R.id.vehicleStateRemove).setOnClickListener(view -> vehicleState.setSelection(0)
        );

        // Called in onCreate and again in onResume.
        MainActivity.showApplicationLogo(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may cause this activity to be recreated while it is open, so the pending
        // image type and camera path are kept.
        outState.putString("imageType", imageType);
        // Gallery picks set photoFile to null, so no path is saved for them.
        if (photoFile != null)
            outState.putString("thePhotoFileName", thePhotoFileName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showApplicationLogo(this);
    }

    /**
     * The cached data is a JSON array of tables, each with "table", "dict" and "data". Each dict
     * column's data[1] gives a 1-based position in a row's data. Rows of the named table become
     * spinner entries keyed by row id, and the entry whose id equals selectedValue is selected.
     */
    private void setSpinnerDataAndValue(String spinnerData, Spinner spinner, String selectedValue) {
        String dataInLocalStorage = prefs.getString(MainActivity.DATAFILE_SETTING_NAME, "[]");
        // The default "[]" is not empty, so the spinner always gets at least the blank entry.
        if (dataInLocalStorage != null && !dataInLocalStorage.equals("")) {
            // Configure Spinner
            LinkedHashMap<String, String> items = new LinkedHashMap<>();
            // The blank first entry at position 0 means no selection; OK saves its key as "".
            items.put("", "");
            // It stays -1 when the saved id is not among the kept rows, so the spinner stays at
            // position 0.
            int selectedIndex = -1;
            try {
                JSONTokener tokener = new JSONTokener(dataInLocalStorage);
                JSONArray allTables = new JSONArray(tokener);
                for (int i = 0; i < allTables.length(); i++) {
                    JSONObject table = allTables.getJSONObject(i);
                    if (table.getString("table").equals(spinnerData)) {
                        JSONArray rows = table.getJSONArray("data");
                        JSONArray dict = table.getJSONArray("dict");
                        // When no DESC column is listed, the label is read from index 0 of each
                        // row's data.
                        int idxType = 0;
                        int idxSne = -1;
                        int idxInactive = -1;
                        for (int j = 0; j < dict.length(); j++) {
                            JSONObject col = dict.getJSONObject(j);
                            JSONArray data = col.getJSONArray("data");
                            if (col.getString("id").equals("DESC"))
                                idxType = data.getInt(1) - 1;
                            if (col.getString("id").equals("INACTIVE"))
                                idxInactive = data.getInt(1) - 1;
                            if (col.getString("id").equals("SNE"))
                                idxSne = data.getInt(1) - 1;
                        }
                        for (int k = 0; k < rows.length(); k++) {
                            JSONObject arr = rows.getJSONObject(k);
                            JSONArray data = arr.getJSONArray("data");
                            // A row is dropped when the INACTIVE column exists and is true, or
                            // when the SNE column exists and is false. For example, a row with
                            // INACTIVE=false and SNE=true is kept.
                            if (!(idxInactive > -1 && data.getBoolean(idxInactive)) && !(idxSne > -1 && !data.getBoolean(idxSne))) {
                                items.put(arr.getString("id"), data.getString(idxType));
                                // Position in the spinner, which only holds the rows that were kept
                                if (arr.getString("id").equals(selectedValue))
                                    selectedIndex = items.size() - 1;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            if (items.size() == 0)
                items.put("", "N/A");

            // LinkedHashMapAdapter serves the entries in insertion order, so selectedIndex matches
            // the spinner position.
            spinner.setAdapter(new LinkedHashMapAdapter(this, android.R.layout.simple_list_item_1, items));
            if (selectedIndex != -1)
                spinner.setSelection(selectedIndex);
        }
    }

    // Accessibility keywords for personal information page.
    private void setAccessibilityDelegates(View[] vArray) {
        // When a view's node text is exactly "Required", the content description is spoken before
        // it, as in "description, Required". Otherwise only the content description is spoken, in
        // place of the view's text.
        View.AccessibilityDelegate ad = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (info.getText() != null && "Required".contentEquals(info.getText()))
                    info.setText(info.getContentDescription() + ", " + info.getText());
                else
                    info.setText(info.getContentDescription());
            }
        };
        for (View v : vArray) {
            v.setAccessibilityDelegate(ad);
        }
    }

    //********************************************************
// Gets the list of required fields in this form
//********************************************************
    private EditText[] getRequiredFields() {
        // The order here is the order of the missing-field list shown by OK.
        return new EditText[]{firstName, maternalName, lastName, phoneNumber};
    }

    //********************************************************
// Updates the hint in the required fields to include
// a visual clue
//********************************************************
    private void updateRequiredFields() {
        EditText[] fields = getRequiredFields();
        for (EditText field : fields) {
            // Sets the hint from R.string.required_field on each required field.
            field.setHint(getResources().getString(R.string.required_field));
        }
    }

    //********************************************************
// Navigates back to the Main Activity
//********************************************************
    private void GoBackToMainActivity() {
        // Stops the SMS poll before the screen closes, so it does not keep querying the inbox.
        stopWatcherThread = true;
        finish();
    }

    // ********************************************************
// This method checks for the required fields in this form.
// ********************************************************
    private ArrayList<String> checkRequiredFields() {
        // A field counts as missing only when its text is empty, so whitespace passes. The field's
        // content description names it in the list.
        ArrayList<String> missingFields = new ArrayList<>();

        for (EditText field : getRequiredFields()) {
            String txt = field.getText().toString();
            if (txt.isEmpty()) {
                missingFields.add(field.getContentDescription().toString());
            }
        }

        return missingFields;
    }

    /**
     * Shows a two-item chooser: position 0 starts the camera and position 1 starts the gallery.
     * The result comes back in onActivityResult under TAKE_PICTURE or SELECT_PICTURE, and
     * imageType must already be set by the caller.
     */
    private void AcquireImage() {

        String[] values = new String[]{
                getResources().getString(R.string.image_from_camera),
                getResources().getString(R.string.image_from_gallery)
        };

        ArrayAdapter<String> thelist = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                values
        );

        addImageDialog = new Dialog(PersonalInformationActivity.this);
        addImageDialog.setTitle(R.string.add_image_from);
        addImageDialog.setContentView(R.layout.list_view);
        ListView lista = addImageDialog.findViewById(R.id.callsListView);
        lista.setAdapter(thelist);
        lista.setOnItemClickListener((parent, view, position, id) -> {
            addImageDialog.cancel();
            if (position == 0) // From PHONE CAMERA
            {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no temp file can be created, photoFile is null and the camera is not started.
                photoFile = createImageFile();
                if (photoFile != null) {
                    // The authority must match the FileProvider declared in the app manifest for
                    // getUriForFile to succeed.
                    Uri photoURI = FileProvider.getUriForFile(self, "hitech.com.safetynetemergency.fileprovider", photoFile);
                    // With EXTRA_OUTPUT the camera writes the image to the file, and
                    // onActivityResult reads it from thePhotoFileName.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(cameraIntent, TAKE_PICTURE);
                }
            } else if (position == 1) // From PHONE PHOTO GALLERY
            {
                // A gallery pick has no camera file, so no earlier file's EXIF turns it.
                photoFile = null;
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                // Shows the system chooser so any app that returns an image can be used.
                startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_photo)), SELECT_PICTURE);
            }
        });
        addImageDialog.show();
    }

    /**
     * Creates a uniquely named .jpg in the app's external Pictures directory, with imageType as
     * the prefix, and records its path. It returns null if creation throws; for example, a prefix
     * shorter than three characters is rejected by createTempFile.
     */
    private File createImageFile() {
        String imageFileName = imageType;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            thePhotoFileName = image.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // This method is called when the camera or gallery activity comes back with a photo
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        Bitmap photo;

        if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                // thePhotoFileName may have been restored in onCreate if the screen was recreated
                // while the camera was open.
                try (FileInputStream in = new FileInputStream(thePhotoFileName)) {
                    photo = BitmapFactory.decodeStream(in);    //decode the image here.
                } catch (Exception e) {
                    photo = null;
                    e.printStackTrace();
                }
            } else photo = null;

        } else if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                // The gallery returns a content URI in the result intent's data, which getBitmap
                // reads through the content resolver.
                Uri selectedImage = imageReturnedIntent.getData();
                try {
                    photo = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                } catch (Exception e) {
                    photo = null;
                    e.printStackTrace();
                }
            } else photo = null;
        } else photo = null;
        // Every accepted image is rotated from its camera file's EXIF data and resized through
        // AttachmentActivity before it is shown or saved.
        if (photo != null) {
            // For gallery picks photoFile is null, which is what these helpers receive for the
            // orientation and rotation steps.
            int orientation = AttachmentActivity.getImageOrientation(photoFile);
            photo = AttachmentActivity.rotateImageIfRequiredExif(photo, photoFile, orientation);
            photo = AttachmentActivity.getResizedBitmap(photo, 1024);
            // An imageType other than the two cases shown drops the image without showing or
            // saving it.
            switch (imageType) {
                case "profile":
                    profilePicture.setImageBitmap(photo);
                    thePhoto = photo;
                    // Overwrites profile.jpg, which onCreate and the OK handler read back.
                    createDirectoryAndSaveFile(photo);
                    // Records when this image was taken, sent later as profileDate.
                    prefs.edit().putString(SHARED_PREFERENCES_PROFILE_PICTURE_DATETIME, Tools.getUtcNow()).apply();
                    break;
                case "document":
                    documentPicture.setImageBitmap(photo);
                    theDocument = photo;
                    // Overwrites document.jpg and then records its own timestamp.
                    createDirectoryAndSaveFile(photo);
                    prefs.edit().putString(SHARED_PREFERENCES_DOCUMENT_PICTURE_DATETIME, Tools.getUtcNow()).apply();
                    break;
            }
        }

    }

    /**
     * Writes the image as JPEG at quality 85 to the private file imageType + ".jpg", replacing any
     * earlier one. Failures are only printed.
     */
    private void createDirectoryAndSaveFile(Bitmap imageToSave) {
        try {
            FileOutputStream fos = openFileOutput(imageType + ".jpg", Context.MODE_PRIVATE);
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the picked date with a 1-based month and shows it. Picking March 7, 1990 gives
     * monthOfYear 2, so month becomes 3 and the text reads "1990-3-7". The date is only saved when
     * OK is pressed.
     */
    private final DatePickerDialog.OnDateSetListener myDateListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker picker,
                                      int selectedYear, int monthOfYear, int dayOfMonth) {
                    year = selectedYear;
                    month = monthOfYear + 1;
                    day = dayOfMonth;
                    dateOfBirth.setText(year + "-" + month + "-" + day);
                }
            };

    /**
     * The server reply is an array with a status code at index 0 and a message at index 1. The
     * first reply builds the confirmation dialog, and so does the reply to a registration sent
     * again by Retry. While that dialog exists, later replies are treated as the outcome of
     * submitting the code.
     */
    @Override
    public void DataReceived(JSONArray data) {
        if (resultDialog != null) {
            try {
                // Status 0 marks the phone as confirmed, so a later OK with an unchanged number
                // skips registration.
                if (data.getInt(0) == 0) {
                    prefs.edit().putString(SHARED_PREFERENCES_APP_REGISTRATION_ID, "1").apply();
                    resultDialog.dismiss();
                    GoBackToMainActivity();
                } else {
                    String message = data.getString(1);
                    // A reply whose message begins with "Failed to connect" is shown as the
                    // localized "unable to connect" text.
                    if (message.startsWith("Failed to connect")) {
                        message = getResources().getString(R.string.str_unable_to_connect);
                    }
                    mess.setText(message);
                    mess.setVisibility(View.VISIBLE);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                mess.setText("Error parsing response");
            }
            return;
        }

        // The dialog is built in a runnable posted to the main looper, so it works whatever thread
        // delivers the reply.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = () -> {
            resultDialog = new Dialog(this);
            resultDialog.setTitle(getResources().getString(R.string.confirmation_title));
            resultDialog.setContentView(R.layout.registration_confirmation);

            final LinearLayout pnl = resultDialog.findViewById(R.id.pnl_all);
            final LinearLayout codefld = resultDialog.findViewById(R.id.pnl_code);
            final Button cancelbutton = resultDialog.findViewById(R.id.returnToMain);
            final Button retryButton = resultDialog.findViewById(R.id.retry);
            ImageView reload = resultDialog.findViewById(R.id.reloadSms);
            // The reload icon clears the stop flag and polls again, even after a code was filled
            // in.
            reload.setOnClickListener(v -> {
                // Polls again even after an earlier code was filled in
                stopWatcherThread = false;
                watchForNewTextMessages(mainHandler);
            });

            conf_code = resultDialog.findViewById(R.id.confirmation_code);
            mess = resultDialog.findViewById(R.id.messageField);
            // The dialog's cancel button has two roles. When the code panel is hidden (a failed
            // registration) it leaves the screen; otherwise it sends the stored phone and the
            // entered code with RegisterConfirmationTask.
            cancelbutton.setOnClickListener(v -> {
                if (codefld.getVisibility() == View.GONE) {
                    GoBackToMainActivity();
                } else {
                    // "phoneNumber" is the same key as SHARED_PREFERENCES_PHONE, holding the
                    // cleaned number saved by OK.
                    RegisterConfirmInformation.phone = prefs.getString("phoneNumber", "");
                    RegisterConfirmInformation.code = conf_code.getText().toString();
                    new RegisterConfirmationTask(PersonalInformationActivity.this, getResources().getString(R.string.str_sending)).execute("");
                }
            });
            retryButton.setOnClickListener(v -> {
                // The reply to a registration sent again builds a new dialog
                resultDialog.dismiss();
                resultDialog = null;
                // The reply to this second registration arrives with resultDialog null, so
                // DataReceived builds a fresh dialog.
                new RegisterTask(PersonalInformationActivity.this, getResources().getString(R.string.str_sending)).execute("");
            });

            try {
                // Status 0 shows the code field and hides Retry. org.json returns the text "null"
                // for a JSON null, so that value and "" both hide the message line.
                if (data.getInt(0) == 0) {
                    mess.setText(data.getString(1));
                    if (data.getString(1).equals("null") || data.getString(1).equals("") || data.getString(1) == null) {
                        mess.setVisibility(View.GONE);
                    }
                    retryButton.setVisibility(View.GONE);
                    codefld.setVisibility(View.VISIBLE);
                } else if (data.getInt(0) == 1) {
                    resultDialog.setTitle(getResources().getString(R.string.registe_failure));
                    mess.setText(data.getString(1));
                    codefld.setVisibility(View.GONE);
                } else {
                    resultDialog.setTitle(getResources().getString(R.string.registe_failure));
                    mess.setText("");
                    codefld.setVisibility(View.GONE);
                }

                pnl.requestLayout();
            } catch (JSONException e) {
                mess.setText("Error parsing response");
            }
            // The SMS poll starts whatever the status was.
            watchForNewTextMessages(mainHandler);
            resultDialog.show();
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Returns true when every permission is granted, or always on API levels below 23 where
     * permissions are granted at install time. Otherwise it asks once and returns false; the
     * outcome arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissionIfNeeded(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionsGranted = true;
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }

            if (!permissionsGranted && !alreadyRequested) {
                this.alreadyRequested = true;
                requestPermissions(permissions, requestCode);
            }

            return permissionsGranted;
        } else {
            return true;
        }
    }

    // Standard permission request callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the poll with the handler saved by watchForNewTextMessages.
        if (requestCode == PERMISSION_REQUEST_SMS) {
            startSmsWatcher(dialogHandler);
        }
    }

    public static final int PERMISSION_REQUEST_SMS = 123;
    /**
     * Matches the first run of digits in a message body; in "Your code is 4821, valid 10 min" it
     * finds "4821".
     */
    private static final Pattern confCodePattern = Pattern.compile("([0-9]+)");

    /**
     * Saves the handler, then starts the inbox poll now if READ_SMS is already granted; otherwise
     * it starts after the permission prompt.
     */
    public void watchForNewTextMessages(Handler uiThread) {
        // Kept so the watcher can start once the permission is granted
        dialogHandler = uiThread;
        try {
            if (checkAndRequestPermissionIfNeeded(new String[]{Manifest.permission.READ_SMS}, PERMISSION_REQUEST_SMS)) {
                startSmsWatcher(uiThread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startSmsWatcher(final Handler uiThread) {
        // Does nothing when no handler was saved.
        if (uiThread == null) return;

        // Polls on the thread pool: the serial executor must stay free for RegisterConfirmationTask.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-queries the inbox about once per second until the stop flag is set.
                    while (!stopWatcherThread) {
                        // Only inbox messages from the last 300,000 ms are read; at a clock time
                        // of 1,000,000,000 ms the filter is date>=999700000.
                        long fiveMinutesAgo = new Date().getTime() - 300 * 1000;
                        String where = "date>=" + fiveMinutesAgo;
                        Uri sms = Uri.parse("content://sms/inbox");
                        Cursor cursor = getContentResolver().query(
                                sms,
                                new String[]{BaseColumns._ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY},
                                where,
                                null,
                                null
                        );
                        long latestDate = 0;
                        String latestCode = "";
                        int bodyCol = cursor.getColumnIndex("body");
                        int dateCol = cursor.getColumnIndex("date");
                        // Keeps the code from the newest message that contains digits. Given
                        // "1234" at 10:00 and "5678" at 10:02, the result is "5678". A message
                        // whose date is not newer than the best so far is skipped.
                        while (cursor.moveToNext()) {
                            Matcher confCodeMatch = confCodePattern.matcher(cursor.getString(bodyCol));
                            long checkDate = cursor.getLong(dateCol);
                            if (latestDate >= checkDate || !confCodeMatch.find())
                                continue;

                            latestDate = checkDate;
                            latestCode = confCodeMatch.group(0);
                        }
                        cursor.close();
                        // The flag is checked again so that a stop during the query posts nothing.
                        if (!latestCode.equals("") && !stopWatcherThread) {
                            // conf_code is null until the confirmation dialog has been built.
                            if (conf_code != null) {
                                final String codeToUse = latestCode;
                                uiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Fills the field only while it is empty, so a typed
                                            // code is never replaced. Filling it stops the poll;
                                            // while the field holds text, polling continues.
                                            if (conf_code.getText().toString().equals("")) {
                                                conf_code.setText(codeToUse);
                                                stopWatcherThread = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        }
                        // An interrupt during this sleep is caught by the outer catch, which ends
                        // the poll.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
