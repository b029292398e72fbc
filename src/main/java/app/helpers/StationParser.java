/*
 * Turns JSON text from the backend into the app's model objects: charging points, a list of fuel
 * stations, or one station's details with its prices. Each parser reads its required keys
 * strictly, so one missing required key throws JSONException, which is caught and turned into a
 * null result rather than a partial list; optional keys fall back to fixed defaults. The station
 * list parser finishes by inserting favorites and nearby header items through addHeaderItems,
 * which relies on indexOfFirstStation to place the second header and which removeHeaders undoes.
 * Utf8Fixer repairs text fields that arrived with the wrong character decoding.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ChargerSpec;
import app.model.ChargingPoint;
import app.model.FuelProduct;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.Logo;
import res.StringIds;

public class StationParser {
    /**
     * Expects a top-level JSON array; guid, Name, EvseID, Status, ProviderName, OpeningTimes,
     * Plugs and ChargingFacilities are required on each entry, and an error on any single entry
     * yields null for the whole call.
     */
    public static ArrayList<ChargingPoint> parseChargingStations(String json) {
        ArrayList<ChargingPoint> chargers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                {
                    // An array element that is not an object makes getJSONObject throw, which also
                    // ends in null.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String guid = obj.getString("guid");
                    String name = obj.getString("Name");
                    // get(...).toString() accepts any JSON value type, so a JSON null here becomes
                    // the text "null".
                    String evseid = obj.get("EvseID").toString();
                    String status = obj.get("Status").toString();
                    String ProviderName = obj.get("ProviderName").toString();
                    boolean Is24Hours = false;
                    // Both checks are needed: has alone passes for an explicit JSON null, which
                    // getBoolean would reject.
                    if (obj.has("Is24Hours") == true && !obj.isNull("Is24Hours")) {
                        Is24Hours = obj.getBoolean("Is24Hours");
                    }

                    // OpeningTimes and Plugs must be arrays; a JSON null in either throws, unlike
                    // ChargingModes below.
                    JSONArray arry = obj.getJSONArray("OpeningTimes");
                    ArrayList<String> openingTimes = new ArrayList<String>();
                    for (int j = 0; j < arry.length(); j++) {
                        openingTimes.add(arry.getString(j));
                    }
                    arry = obj.getJSONArray("Plugs");
                    ArrayList<String> plugs = new ArrayList<String>();
                    for (int j = 0; j < arry.length(); j++) {
                        plugs.add(arry.getString(j));
                    }
                    arry = obj.getJSONArray("ChargingFacilities");
                    ArrayList<ChargerSpec> chargingFacilities = new ArrayList<>();
                    for (int j = 0; j < arry.length(); j++) {
                        JSONObject objCharging = arry.getJSONObject(j);
                        String facilityGuid = objCharging.getString("guid");
                        String PowerType = objCharging.getString("PowerType");

                        // getInt truncates a fractional number, so 22.5 becomes 22; a missing or
                        // null field stays 0.
                        int Voltage = 0;
                        if (objCharging.has("Voltage") == true && !objCharging.isNull("Voltage")) {
                            Voltage = objCharging.getInt("Voltage");
                        }
                        int Amperage = 0;
                        if (objCharging.has("Amperage") == true && !objCharging.isNull("Amperage")) {
                            Amperage = objCharging.getInt("Amperage");
                        }
                        int Power = 0;
                        if (objCharging.has("Power") == true && !objCharging.isNull("Power")) {
                            Power = objCharging.getInt("Power");
                        }

                        ArrayList<String> ChargingModes = new ArrayList<>();
                        // A missing or null ChargingModes leaves an empty list rather than null.
                        if (objCharging.has("ChargingModes") == true && !objCharging.isNull("ChargingModes")) {
                            JSONArray arryChargingModes = objCharging.getJSONArray("ChargingModes");
                            for (int k = 0; k < arryChargingModes.length(); k++) {
                                ChargingModes.add(arryChargingModes.getString(k));
                            }
                        }

                        chargingFacilities.add(new ChargerSpec(facilityGuid, PowerType, Voltage, Amperage, Power, ChargingModes));
                    }
                    ChargingPoint chargingStation = new ChargingPoint();
                    chargingStation.setGuid(guid);
                    chargingStation.setProviderName(ProviderName);
                    chargingStation.setName(name);
                    chargingStation.setEvseId(evseid);
                    chargingStation.setStatus(status);
                    chargingStation.setOpen24Hour(Is24Hours);
                    chargingStation.setOpeningTimes(openingTimes);
                    chargingStation.setPlugs(plugs);
                    chargingStation.setChargingFacilities(chargingFacilities);
                    // The point's protocol (OCHP, OICP, Hubject) stands as its pump identifier;
                    // pump selection starts the point by it.
                    if (obj.has("PumpIdentifier")) {
                        // Only has is checked here, so an explicit JSON null is stored as the text
                        // "null".
                        chargingStation.setPumpIdentifier(obj.get("PumpIdentifier").toString());
                    }
                    chargers.add(chargingStation);
                }
            }
            return chargers;
        } catch (JSONException ex) {
            // Returning null rather than the partly filled list means callers must check for null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Expects an object with data and included members: the station's fields come from data, and
     * its fuel prices come from the fuelPrice entries of included.
     */
    public static GasStation parseStationDetails(Context ctx, String json) {
        GasStation station = new GasStation();
        ArrayList<FuelProduct> fuelProduct = new ArrayList<FuelProduct>();

        try {
            JSONObject jsonObjectAll = new JSONObject(json);
            JSONObject jsonObject = jsonObjectAll.getJSONObject("data");

            String Type = "";
            if (jsonObject.has("Type")) {
                Type = jsonObject.getString("Type");
            } else {
                // Detail responses without a Type are treated as PaceStation, while parseStations
                // defaults to StandardStation.
                Type = "PaceStation";
            }
            String EnviromentInUse = "Outdoor";
            if (jsonObject.has("EnviromentInUse")) {
                EnviromentInUse = jsonObject.getString("EnviromentInUse");
            }
            String Guid = jsonObject.getString("id");
            JSONObject jsonObjectAttributes = jsonObject.getJSONObject("attributes");
            JSONObject obj = jsonObjectAttributes.getJSONObject("address");
            String Town = Utf8Fixer.toUtf8(obj.getString("city"));
            // The value is discarded, but getString still throws when the key is absent, so
            // countryCode is required; the same holds for brand below.
            obj.getString("countryCode");
            String HouseNo = obj.getString("houseNo");
            String PostCode = obj.getString("postalCode");
            String Street1 = Utf8Fixer.toUtf8(obj.getString("street"));
            jsonObjectAttributes.getString("brand");
            double GPSLat = jsonObjectAttributes.getDouble("latitude");
            double GPSLong = jsonObjectAttributes.getDouble("longitude");
            station.setName(Utf8Fixer.toUtf8(jsonObjectAttributes.getString("stationName")));
            station.setGpsLong(GPSLong);
            station.setGpsLat(GPSLat);
            station.setGuid(Guid);
            station.setType(Type);
            station.setEnvironmentInUse(EnviromentInUse);
            station.setTown(Town);
            station.setPostCode(PostCode);
            // Street and house number are joined with a space, e.g. "Main St" and "12" give "Main
            // St 12"; only city, street and station name pass through Utf8Fixer.
            station.setStreet1(Street1 + " " + HouseNo);


            // included is required; a response without it returns null even though the station
            // fields already parsed.
            JSONArray jsonArray = jsonObjectAll.getJSONArray("included");
            for (int i = 0; i < jsonArray.length(); i++) {{JSONObject prodObj = jsonArray.getJSONObject(i);
                String id = prodObj.getString("id");
                String type = prodObj.getString("type");

                // Entries of any other type in included are skipped.
                if (type.equals("fuelPrice")){

                String currency = "";
                String price = "0";
                String productName = "";

                JSONObject attributes = prodObj.getJSONObject("attributes");
                if (attributes.has("currency")) {currency = attributes.getString("currency");}
                if (attributes.has("fuelType")) {attributes.getString("fuelType");}
                // The price is read as a double and turned back into text, so 2 becomes "2.0" and
                // 1.459 stays "1.459"; an absent price stays "0".
                if (attributes.has("price")) {price = String.valueOf(attributes.getDouble("price"));}
                // The entry's id goes into the constructor slot that parseStations fills with
                // ProductCode, while the guid and unit slots stay empty and there are no logos.
                if (attributes.has("productName")) {productName = attributes.getString("productName");}

                // Each price becomes a product of the single pump below.
                FuelProduct product = new FuelProduct("", productName,
                        id, "",
                        price, currency, null);
                fuelProduct.add(product);
            }
                }
            }

            // All prices land on one pump with identifier "1" and number 1, since nothing in this
            // response is read as pump data.
            FuelPump fuelPump = new FuelPump();
            fuelPump.setProducts(fuelProduct);
            fuelPump.setPumpIdentifier("1");
            fuelPump.setPumpNumber(1);
            fuelPump.setWorkstationId("");

            ArrayList<FuelPump> pumps = new ArrayList<FuelPump>();
            pumps.add(fuelPump);
            station.setPumps(pumps);


            return station;

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Expects a top-level JSON array of stations; Guid, Name, Street1, CardAcceptorID, Protocol,
     * CeWpPOIID, CeWProviderId, Town, PostCode and MandatorCurrency are required, and any
     * JSONException returns null before headers are added.
     */
    public static ArrayList<GasStation> parseStations(Context ctx, String json) {
        ArrayList<GasStation> stations = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject station = jsonArray.getJSONObject(i);
                String guid = station.getString("Guid");
                String name = station.get("Name").toString();
                String street1 = station.get("Street1").toString();
                String cardAcceptorId = station.get("CardAcceptorID").toString();
                String protocol = station.get("Protocol").toString();
                String ceWpPoiId = station.get("CeWpPOIID").toString();
                String ceWProviderId = station.get("CeWProviderId").toString();
                String town = station.get("Town").toString();
                String postCode = station.get("PostCode").toString();
                // MandatorCurrency is what each product receives, while the station's own currency
                // field is set from the optional Currency key below.
                String mandatorCurrency = station.getString("MandatorCurrency");

                int preAuthAmount = 0;
                if (station.has("PreAuthAmount")) {
                    preAuthAmount = station.getInt("PreAuthAmount");
                }
                String currency = "";
                if (station.has("Currency")) {
                    currency = station.getString("Currency");
                }


                boolean isFavorite = false;
                // An IsFavorite key holding JSON null makes getBoolean throw, which fails the
                // whole list.
                if (station.has("IsFavorite") == true && station.getBoolean("IsFavorite") == true) {
                    isFavorite = true;
                }

                // Missing or null coordinates become 0, which places the station at latitude 0,
                // longitude 0 for distance checks.
                double gpsLat = 0;
                if (station.has("GPSLat") == true && !station.isNull("GPSLat")) {
                    gpsLat = station.getDouble("GPSLat");
                }

                double gpsLong = 0;
                if (station.has("GPSLong") == true && !station.isNull("GPSLong")) {
                    gpsLong = station.getDouble("GPSLong");
                }

                JSONArray arrPumps = null;
                // isNull is true both for a missing key and for JSON null, so either case gives a
                // station with no pumps.
                if (station.isNull("Pumps") == true) {
                    arrPumps = new JSONArray();
                } else {
                    arrPumps = (JSONArray) station.get("Pumps");
                }
                ArrayList<FuelPump> pumps = new ArrayList<>();

                for (int j = 0; j < arrPumps.length(); j++) {
                    JSONObject pump = arrPumps.getJSONObject(j);
                    int pumpNumber = pump.getInt("PumpNumber");
                    String pumpIdentifier = pump.get("PumpIdentifier").toString();

                    String workstationId = "";
                    if (pump.has("WorkstationId")) {
                        workstationId = pump.get("WorkstationId").toString();
                    }

                    JSONArray prodArray = pump.getJSONArray("Products");

                    ArrayList<FuelProduct> fuelProd = new ArrayList<>();
                    for (int k = 0; k < prodArray.length(); k++) {
                        JSONObject prodObj = prodArray.getJSONObject(k);

                        JSONArray logosArr = prodObj.getJSONArray("VehicleProductMappings");
                        ArrayList<Logo> logos = new ArrayList<>();
                        for (int m = 0; m < logosArr.length(); m++) {
                            JSONObject objLogo = logosArr.getJSONObject(m);
                            ArrayList<String> videos = new ArrayList<String>();
                            // The same isNull rule applies: a missing or null VideoPath gives an
                            // empty list.
                            if (objLogo.isNull("VideoPath") == false) {
                                JSONArray videoArr = objLogo.getJSONArray("VideoPath");
                                for (int n = 0; n < videoArr.length(); n++) {
                                    videos.add(videoArr.getString(n));
                                }
                            }

                            // Each logo also gets the enclosing product's Guid, which ties it back
                            // to that product.
                            logos.add(new Logo(objLogo.getString("VehicleType"),
                                    objLogo.getString("ProductCode"),
                                    objLogo.getString("AdditionalProductText"),
                                    objLogo.getString("LogoVehicle"),
                                    objLogo.getString("StationGuid"),
                                    prodObj.getString("Guid"),
                                    videos));

                        }

                        // getString coerces a numeric UnitPrice to its text form, so prices arrive
                        // as strings whatever their JSON type.
                        FuelProduct product = new FuelProduct(prodObj.getString("Guid"),
                                prodObj.getString("AdditionalProductText"),
                                prodObj.getString("ProductCode"),
                                prodObj.getString("UnitMeasure"),
                                prodObj.getString("UnitPrice"),
                                mandatorCurrency, logos);

                        fuelProd.add(product);
                    }
                    FuelPump fuelPump = new FuelPump();
                    fuelPump.setPumpIdentifier(pumpIdentifier);
                    fuelPump.setPumpNumber(pumpNumber);
                    fuelPump.setWorkstationId(workstationId);
                    fuelPump.setProducts(fuelProd);
                    pumps.add(fuelPump);
                }
                String Type = "StandardStation";
                if (station.has("Type")) {
                    Type = station.getString("Type");
                }
                String EnviromentInUse = "Outdoor";
                if (station.has("EnviromentInUse")) {
                    EnviromentInUse = station.getString("EnviromentInUse");
                }
                String H2SecurityText = "";
                if (station.has("H2SecurityText")) {
                    H2SecurityText = station.getString("H2SecurityText");
                }
                // Boxed Boolean, but it is always set, false by default.
                Boolean hasStationPin = false;
                if (station.has("HasStationPIN")) {
                    hasStationPin = station.getBoolean("HasStationPIN");
                }

                // Stays null when the key is absent, and the model stores that null.
                String mandatorLogo = null;
                if (station.has("MandatorLogo")) {
                    mandatorLogo = station.getString("MandatorLogo");
                    // the logo is loaded into an empty target, nothing is shown here
                    com.squareup.picasso.Target target = new com.squareup.picasso.Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };
                    Picasso.get().load(mandatorLogo).noPlaceholder().into(target);
                }

                GasStation stationModel = new GasStation();
                stationModel.setGuid(guid);
                stationModel.setName(name);
                stationModel.setStreet1(street1);
                stationModel.setCardAcceptorId(cardAcceptorId);
                stationModel.setProtocol(protocol);
                stationModel.setCeWpPoiId(ceWpPoiId);
                stationModel.setCeWProviderId(ceWProviderId);
                stationModel.setPumps(pumps);
                stationModel.setFavorite(isFavorite);
                stationModel.setType(Type);
                stationModel.setEnvironmentInUse(EnviromentInUse);
                stationModel.setMandatorLogo(mandatorLogo);
                stationModel.setTown(town);
                stationModel.setPostCode(postCode);
                stationModel.setGpsLat(gpsLat);
                stationModel.setGpsLong(gpsLong);
                stationModel.setPreAuthAmount(preAuthAmount);
                stationModel.setMandatorCurrency(currency);
                stationModel.setH2SecurityText(H2SecurityText);
                stationModel.setHasStationPin(hasStationPin);

                stations.add(stationModel);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
        // Headers are added only after every entry has parsed, so a null result never carries
        // headers.
        addHeaderItems(ctx, stations);
        return stations;
    }

    /**
     * Returns the index of the first item that is neither a favorite nor named, or -1 when there
     * is none, e.g. when every station is a favorite.
     */
    private static int indexOfFirstStation(ArrayList<GasStation> stations) {

        for (int i = 0; i < stations.size(); i++) {
            GasStation station = stations.get(i);
            if (!station.isFavorite() && !station.isNamed()) {
                return i;
            }
        }

        return -1;
    }


    // removes the header items that addHeaderItems put into the list
    public static ArrayList<GasStation> removeHeaders(ArrayList<GasStation> stationItems) {

        // get(0) throws on an empty list, so callers must pass at least one item. Only when the
        // first item is named is anything removed: that first item, then the first named item
        // after it, and the loop stops there, so at most two items go, in place.
        if (stationItems.get(0).isNamed()) {
            stationItems.remove(0);
            for (int i = 0; i < stationItems.size(); i++) {
                if (stationItems.get(i).isNamed()) {
                    stationItems.remove(i);

                    break;
                }
            }
        }
        return stationItems;

    }

    public static ArrayList<GasStation> addHeaderItems(Context context, ArrayList<GasStation> list) {
        // The decision rests on the first item alone: headers are added only when the list starts
        // with a favorite, so favorites are expected to come first.
        if (list.isEmpty() || !list.get(0).isFavorite()) {
            return list;
        }

        // The list is changed in place and also returned.
        list.add(0, new GasStation(context.getString(StringIds.FAVORITES_HEADER)));

        // With [F1, F2, S1] and the new header counting as named, the list is now [Fav, F1, F2,
        // S1], the search returns 3, and the nearby header goes there, giving [Fav, F1, F2,
        // Nearby, S1]; with only favorites it returns -1 and no nearby header is added.
        int i = indexOfFirstStation(list);
        if (i > -1) {
            list.add(i, new GasStation(context.getString(StringIds.NEARBY_HEADER)));
        }

        return list;
    }

    public static class Utf8Fixer {

        // re-reads text that holds UTF-8 bytes but was decoded as ISO-8859-1
        public static String toUtf8(String s) {
            // Each char up to U+00FF becomes one byte, and those bytes are decoded as UTF-8, so
            // "Ã¼" becomes "ü". ASCII text passes through unchanged, but text that is already
            // correct and non-ASCII does not: bytes that are not valid UTF-8 become U+FFFD, and
            // chars above U+00FF turn into '?'.
            return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }
}
