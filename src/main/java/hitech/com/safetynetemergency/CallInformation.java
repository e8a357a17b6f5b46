/*
 * Holds the caller's device, position, address, personal, contact, vehicle, school and attachment
 * data in static fields, so it acts as one process-wide record that any class can fill and read
 * without an instance. toJSONArray turns a snapshot of these fields into a flat JSONArray whose
 * meaning is purely positional: each put appends in a fixed order, the five contact names and five
 * contact phones go in as two nested arrays, and unset fields appear as JSON nulls. Other code,
 * such as ChatActivity, reads single fields directly instead of using the array.
 */
package hitech.com.safetynetemergency;

import org.json.JSONArray;
import org.json.JSONException;

public class CallInformation
{
	/**
	 * Every field here is static and starts as null, so a value set by one screen stays visible to
	 * all others until something overwrites it.
	 */
	public static String protocolVersion;
	public static String devicePhoneNumber;
	public static String deviceLocaleID;
	public static Double latitude;
	public static Double longitude;
	public static Double accuracy;
	public static String positionTimeStamp;
	public static Double altitude;
	public static Double altitudeAccuracy;
	public static Double horizontalVelocity;
	public static Double verticalVelocity;
	public static Double heading;
	public static String streetAddress;
	public static String apartment;
	public static String city;
	public static String county;
	public static String state;
	public static String country;
	public static String postalCode;
	public static String serviceType;
	public static String firstName;
	public static String middleName;
	public static String lastName;
	public static String maternalName;
	public static String dateOfBirth;
	public static String email;
	public static String sex;
	public static String notes;
	public static String employee;
	public static String none1;
	public static String none2;
	public static String none3;
	public static String none4;
	public static String none5;
	public static String none6;
	public static String none7;
	public static String imageType;
	public static String imageName;
	public static String imageDate;
	public static String image;
	public static String profileType;
	public static String profileName;
	public static String profileDate;
	public static String profile;
	public static String contact1Name;
	public static String contact1Phone;
	public static String contact2Name;
	public static String contact2Phone;
	public static String contact3Name;
	public static String contact3Phone;
	public static String contact4Name;
	public static String contact4Phone;
	public static String contact5Name;
	public static String contact5Phone;

	public static String vehiclePlate;
	public static String vehicleState;
	public static String vehicleVIN;
	public static String vehicleYear;
	public static String vehicleMake;
	public static String vehicleModel;
	public static String vehicleColor;
	public static String companyName;
	public static String jobTitle;
	public static String appVariantName;
	public static String schoolName;
	public static String schoolPhone;
	public static String schoolCounty;
	public static String schoolStreet;
	public static String schoolCity;
	public static String documentType;
	public static String documentName;
	public static String documentDate;
	public static String document;
	public static String serviceTypeGroup;
	public static String serviceTypeDescription;
	public static String audioType;
	public static String audioName;
	public static String audioDate;
	public static String audio;
	public static String messageTimeStampUTC;
	public static String buildVersion;
	public static String buildTimeStamp;

	
	/**
	 * Reads the static fields at the moment of the call and appends them one by one, so the index
	 * of each value is fixed only by the order of these put calls. Inserting, removing or
	 * reordering a put shifts every later element, including the two contact arrays.
	 */
	public static JSONArray toJSONArray() throws JSONException
	{
		JSONArray req = new JSONArray();
		req.put(protocolVersion); 
		req.put(devicePhoneNumber);
		req.put(deviceLocaleID);
		// A Double argument binds to JSONArray.put(Object), so a null coordinate is stored as a
		// JSON null in its slot instead of being unboxed, and the positions after it stay in
		// place.
		req.put(latitude); 
		req.put(longitude); 
		req.put(accuracy); 
		req.put(positionTimeStamp); 
		req.put(altitude);//altitude
		req.put(altitudeAccuracy);//altitudeAccuracy
		req.put(horizontalVelocity);//velocity
		req.put(verticalVelocity);
		req.put(heading);
		
		
		req.put(streetAddress); 
		req.put(apartment);//Apartamento
		req.put(city); 
		req.put(county);//Municipio
		req.put(state); 
		req.put(country);//pais
		req.put(postalCode);//CP
		req.put(serviceType);//tipo de servicio
		//datos en base de datos
		req.put(firstName);
		req.put(middleName);
		req.put(lastName);
		req.put(maternalName);
		req.put(dateOfBirth);
		req.put(email);
		req.put(sex);
		req.put(notes);
		
		// This block is seven entries long: employee followed by none2 through none7.
		req.put(employee);//empleado
		req.put(none2);
		req.put(none3);
		req.put(none4);
		req.put(none5);
		req.put(none6);
		req.put(none7);
		
		//Foto	
		req.put(imageType);
		req.put(imageName);
		req.put(imageDate);
		req.put(image);
		
		//Foto de perfil
		req.put(profileType);
		req.put(profileName);
		req.put(profileDate);
		req.put(profile);



		//arreglo de nombre de contactos
		JSONArray arNames = new JSONArray();
		// The contacts go in as two nested arrays of exactly five entries each, with unset names
		// or phones kept as nulls, so element i of the names array pairs with element i of the
		// phones array.
		arNames.put(contact1Name);
		arNames.put(contact2Name);
		arNames.put(contact3Name);
		arNames.put(contact4Name);
		arNames.put(contact5Name);
		req.put(arNames);
		
		//arreglo de telefonos de contactos
		JSONArray arPhones = new JSONArray();
		arPhones.put(contact1Phone);
		arPhones.put(contact2Phone);
		arPhones.put(contact3Phone);
		arPhones.put(contact4Phone);
		arPhones.put(contact5Phone);
		req.put(arPhones);
		
		req.put(vehiclePlate);
		req.put(vehicleState);
		req.put(vehicleVIN);
		req.put(vehicleYear);
		req.put(vehicleMake);
		req.put(vehicleModel);
		req.put(vehicleColor);
		
		req.put(companyName);
		req.put(jobTitle);

        req.put(appVariantName);



		//Escuela
		req.put(schoolName);
		req.put(schoolPhone);
		req.put(schoolCounty);
		req.put(schoolStreet);
		req.put(schoolCity);

		
		//Documento
		req.put(documentType);
		req.put(documentName);
		req.put(documentDate);
		req.put(document);
		
		req.put(serviceTypeGroup);
		
		//Audio
		req.put(audioType);
		req.put(audioName);
		req.put(audioDate);
		req.put(audio);
		
		// A new array is built on each call, so changing a field later does not alter an array
		// already returned.
		return req;
	}
	
}
