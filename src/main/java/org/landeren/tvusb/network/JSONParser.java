package org.landeren.tvusb.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.contents.AppContent;
import org.landeren.tvusb.contents.Content;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.fragments.PlanFragment;

/**
* An util class to form JSON requests and parse JSON responses of the API <br>
*     can be extended for further use of other Json parse methods <br> <br>
*
*
* @see Content
* */
public class JSONParser {

    /**SIGNIN service code*/
    public static final int SIGNIN = 1;
    /**REGISTER service code*/
    public static final int REGISTER = 2;
    /**CHECK service code*/
    public static final int CHECK = 3;
    /**CHECK_VERSION service code*/
    public static final int CHECK_VERSION = 4;
    /**CHECK_TOKEN service code*/
    public static final int CHECK_TOKEN = 6;
    /**BALANCE service code*/
    public static final int BALANCE = 7;
    /**CHECK_SEARCH service code*/
    public static final int CHECK_SEARCH = 8;
    /**GET_TIME service code*/
    public static final int GET_TIME = 9;


    /**JSONArray is used to store data from jsons with array tag*/
    private JSONArray jsonArray = new JSONArray();
    /**JSONObject is used to store data from jsons and also to form the requests to API*/
    private JSONObject object = new JSONObject();
    /**Stores the user token*/
    private String token;
    /**Stores error code*/
    private String error = "";
    /**Stores the value received from the response*/
    private String value = "";
    /**Stores the url string of the content*/
    private String url = "";
    /**If the update is forced or not*/
    private boolean isForce = false;
    /**Int of the number of pages received in response*/
    private int pageCount = 0;
    /**Stores a time received from the response*/
    private long time = 0;

    /**Returns the edited json object as string
    * @return string of json object*/
    public String getJSON(){
        // Returns whatever object currently holds. After an unpack call, that is parsed response
        // data, not a request.
        return object.toString();
    }

    /**Resets the objects of parser for further uses this way
    * no new object needs to be made*/
    public void reset(){
        // pageCount and time are not reset here, so they keep the values from the last unpack.
        object = new JSONObject();
        jsonArray = new JSONArray();
        token = "";
        error = "";
        value = "";
        isForce = false;
        url = "";
    }

    /**Returns the time received as response*/
    public long getTime() {
        // In milliseconds after GET_TIME. After SIGNIN it is the raw AddInfoValue, or -1 if
        // absent.
        return time;
    }

    /**Returns the url received as response
    * @return url string*/
    public String getUrl() {
        // Set by CHECK_VERSION and unpackWorldTV. Each overwrites the other's value.
        return url;
    }

    /**Returns the forceUpdate state
    * @return true if force update is true
    * false if else*/
    public boolean isForce() {
        // Meaningful only after a CHECK_VERSION response whose Version is not "-1".
        return isForce;
    }

    /**A wrapper function for JSONObjects' put method*/
    public void addPair(String key,String value){
        // A JSONException here is swallowed, and the pair is then simply absent from the request.
        try {
            object.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**A wrapper function for JSONObjects' put method*/
    public void addPair(String key,int value){
        // The number is stored as a JSON number, not a string.
        try {
            object.put(key, value );
        } catch (JSONException e) {
        }
    }

    /**A wrapper function for JSONObjects' put method*/
    public void addPair(String key,boolean value){
        // The flag is stored as a JSON boolean.
        try {
            object.put(key, value );
        } catch (JSONException e) {
        }
    }

    /**
    * Unpacks a json string and puts out the details of apps
    * that are retrieved, using AppContent
    *
    * @param data string of application json
    * @param apps contents field of fragments
    *
    * @see AppContent
    * @return if unpacking was successful
    */
    public boolean unpackApps(String data,ArrayList<AppContent> apps){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            // PagesCount is optional. When it is absent, pageCount keeps the value from the
            // previous call.
            if (!object.isNull("PagesCount"))
                pageCount = object.getInt("PagesCount");

            jsonArray = object.getJSONArray("Value");
            if (jsonArray==null){
                error = "1";
                return true;
            }

            // Apps are not cached. Every call appends fresh AppContent objects, so repeated pages
            // can add duplicates.
            for (int i=0;i<jsonArray.length();i++){
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");
                String cid = object.getString("ContentID");
                //add app attributes to app contents
                AppContent tempContent = new AppContent();

                tempContent.setTitle(object.getString("ContentTitle"));
                tempContent.setcID(cid);
                tempContent.setBought(object.getBoolean("IsBought"));
                tempContent.setFave(object.getBoolean("IsFavorite"));
                tempContent.setPrice(object.getString("Price"));

                //case for content file info
                JSONArray tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");
                for (int j=0;j<tempArray.length();j++){
                    Content.ContentInfo contentInfo = new Content.ContentInfo();
                    contentInfo.setPath(tempArray.getJSONObject(j).getString("VodAddress"));
                    contentInfo.setFileName(tempArray.getJSONObject(j).getString("ContentFileTitle"));
                    contentInfo.setId(tempArray.getJSONObject(j).getString("ID"));
                    contentInfo.setUsageID(tempArray.getJSONObject(j).getString("UsageID"));

                    // Only type 5 (the app file) and 3 (tile) are used. A later file of the same
                    // type replaces the earlier one.
                    switch (tempArray.getJSONObject(j).getString("ContentTypeID")){
                        case "5":
                            tempContent.setFile(contentInfo);
                            break;
                        case "3":
                            tempContent.setTileImage(contentInfo);
                            break;
                    }
                }

                apps.add(tempContent);
            }


            // apps is appended to, not cleared. On failure it keeps the entries added before the
            // bad one.
            return true;
        } catch (JSONException j) {
            Log.d("error", "error in tv: " + j.toString());
            return false;
        }
    }


    /**
    * Unpacks a json string and puts out the details of signed in user's plan <br>
    * that are retrieved, using a Plan object
    *
    * @param data string of plan json
    * @param currentPlan contents of signed in user's plan
    *
    * @see org.landeren.tvusb.Activities.HomeActivity.Plan
    * @return if unpacking was successful
    */
    public boolean unpackCurrentPlan(String data,HomeActivity.Plan currentPlan){
        boolean isFree;
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            // planID, title and expiry are written before the details are read. A failure partway
            // through leaves currentPlan partly updated, and false is returned.
            object = object.getJSONObject("Value");
            currentPlan.planID = object.getString("SalePlanID");
            currentPlan.planTitle = object.getString("SalePlanTitle");
            currentPlan.expireDate = object.getString("ExpiresOn");

            //get the access for each content category
            jsonArray = object.getJSONArray("SalePlanDetails");
            for (int i=0;i<jsonArray.length();i++){
                String cID = jsonArray.getJSONObject(i).getString("ContentCategoryID");
                // IsFree must be the string "1" to mean free-only access. Anything else grants all
                // content in that category.
                isFree = jsonArray.getJSONObject(i).getString("IsFree").equals("1");
                // Only category IDs 2, 5, 6, 7 and 8 are mapped. Other categories are skipped, and
                // fields for categories missing from the response keep their previous values.
                switch (cID){
                    case "2":
                        if (isFree)
                            currentPlan.vodAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                        else
                            currentPlan.vodAllowed = HomeActivity.Plan.ACCESS_ALL;

                        Log.e("JSONPArser","movie plan: "+currentPlan.vodAllowed);
                        break;
                    case "5":
                        if (isFree)
                            currentPlan.tvAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                        else
                            currentPlan.tvAllowed = HomeActivity.Plan.ACCESS_ALL;

                        Log.e("JSONPArser","tv plan: "+currentPlan.tvAllowed);
                        break;
                    case "6":
                        if (isFree)
                            currentPlan.worldTVAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                        else
                            currentPlan.worldTVAllowed = HomeActivity.Plan.ACCESS_ALL;

                        Log.e("JSONPArser","world plan: "+currentPlan.worldTVAllowed);
                        break;
                    case "7":
                        if (isFree)
                            currentPlan.appsAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                        else
                            currentPlan.appsAllowed = HomeActivity.Plan.ACCESS_ALL;

                        Log.e("JSONPArser","app plan: "+currentPlan.appsAllowed);
                        break;
                    case "8":
                        if (isFree)
                            currentPlan.freeWorldTV = HomeActivity.Plan.ACCESS_FREE_ONLY;
                        else
                            currentPlan.freeWorldTV = HomeActivity.Plan.ACCESS_ALL;

                        Log.e("JSONPArser","free world plan: "+currentPlan.freeWorldTV);
                        break;

                }
            }


        } catch (Exception e) {
            Log.e("json error","error in plans:"+e.toString());
            return false;
        }

        return true;
    }


    /**
    * Unpacks a json string and puts out the movie genres
    * that are retrieved, using MovieGenres object
    *
    * @param data string of movie json
    * @param movieGenres contents of movie genres
    *
    * @see org.landeren.tvusb.contents.MovieContent.MovieGenres
    * @return if unpacking was successful
    */
    public boolean unpackMovieGenres(String data,ArrayList<MovieContent.MovieGenres> movieGenres){
        String title;

        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            jsonArray = object.getJSONArray("Value");
            for (int i=0;i<jsonArray.length();i++){
                object = jsonArray.getJSONObject(i);
                title = object.getString("Title");

                // The check for "null" is there because a JSON null read with getString comes back
                // as the text "null". Such entries, and empty titles, are left out of the list.
                if (title==null||title.equals("")||title.equals("null"))
                    continue;

                MovieContent.MovieGenres genres = new MovieContent.MovieGenres();
                genres.genreName = title;
                movieGenres.add(genres);

            }


        } catch (Exception e) {
            Log.e("json error","error in plans:"+e.toString());
            return false;
        }

        return true;
    }


    /**
    * Unpacks a json string and puts out the TV genres
    * that are retrieved, using TVGenres object
    *
    * @param data string of tv json
    * @param tvGenres contents of tv genres
    *
    * @see org.landeren.tvusb.contents.TVContent.TVGenres
    * @return if unpacking was successful
    */
    public boolean unpackTVGenres(String data,ArrayList<TVContent.TVGenres> tvGenres){
        String title;

        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            jsonArray = object.getJSONArray("Value");
            for (int i=0;i<jsonArray.length();i++){
                object = jsonArray.getJSONObject(i);
                title = object.getString("Title");

                    // Same filtering as for movie genres: empty or null titles are skipped.
                    if (title==null||title.equals("")||title.equals("null"))
                        continue;

                    TVContent.TVGenres genres = new TVContent.TVGenres();
                    genres.genreName = title;
                    tvGenres.add(genres);


            }


        } catch (Exception e) {
            Log.e("json error","error in plans:"+e.toString());
            return false;
        }

        return true;
    }

    /**
    * Unpacks a json string and puts out plans user can buy
    * that are retrieved, using PlanData of the {@link PlanFragment}
    *
    * @param data string of plans json
    * @param plans plans list
    *
    * @see org.landeren.tvusb.fragments.PlanFragment.PlanData
    * @return if unpacking was successful
    */
    public boolean unpackPlans(String data,ArrayList<PlanFragment.PlanData> plans){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            // Each plan is appended to plans, which is never cleared here. On a failure, plans
            // read before the bad entry stay in the list.
            jsonArray = object.getJSONArray("Value");
            for (int i=0;i<jsonArray.length();i++){
                PlanFragment.PlanData planData = new PlanFragment.PlanData();
                planData.path = jsonArray.getJSONObject(i).getString("URL");
                planData.price = jsonArray.getJSONObject(i).getString("Price");
                planData.duration = jsonArray.getJSONObject(i).getString("Duration");
                planData.id = jsonArray.getJSONObject(i).getString("ID");
                plans.add(planData);

            }

        }catch (Exception e){
            Log.e("json error","error in plans:"+e.toString());
            return false;
        }

        return true;
    }

    /**
     * Unpacks a json string and puts out the details of World TV
     * that are retrieved,
     *
     * @param data string of world live tv
     * @return if unpacking was successful
     */
    public boolean unpackWorldTV(String data){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            jsonArray = object.getJSONArray("Value");
            if (jsonArray==null){
                error = "1";
                return false;
            }

            // Entries are scanned in order, and the first file of type 14 or 5 in any entry wins.
            // Its address goes into url. If no such file exists the method returns false, and url
            // keeps its earlier value.
            for (int i=0;i<jsonArray.length();i++){
                //case for content file info
                JSONArray tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");
                for (int j=0;j<tempArray.length();j++){
                    if (tempArray.getJSONObject(j).getString("ContentTypeID").equals("14")||
                            tempArray.getJSONObject(j).getString("ContentTypeID").equals("5")) {
                        url = tempArray.getJSONObject(j).getString("VodAddress");
                        return true;
                    }
                }
            }

            return false;
        } catch (JSONException j) {
            Log.d("json error", "error in worldTV: " + j.toString());
            return false;
        }
    }

    /**
     * Unpacks a json string and puts out the details of service info
     * that are retrieved,
     *
     * @param data string of service info json
     * @return if unpacking was successful
     */
    public boolean unpackInfo(String data,ArrayList<String> plans){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            // The four strings are appended in a fixed order: Title, AboutInfo, Rules, Logo.
            // Callers read them by position 0 to 3. If a later field is missing, the earlier ones
            // are still in the list when false is returned.
            object = object.getJSONObject("Value");
           plans.add(object.getString("Title"));
           plans.add(object.getString("AboutInfo"));
           plans.add(object.getString("Rules"));
            plans.add(object.getString("Logo"));
        }catch (Exception e){
            Log.e("json error", "error in info" + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Unpacks a json string and puts out the home slide photos
     *
     * @param data json response
     * @param photos list of slides
     * @return if unpacking was successful
     */
    public boolean unpackPosters(String data,ArrayList<HomeActivity.Slides> photos){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            object = object.getJSONObject("Value");
            // Photo is expected to be an array of plain strings, one per slide.
            jsonArray = object.getJSONArray("Photo");
            for (int i=0;i<jsonArray.length();i++){
                photos.add(new HomeActivity.Slides(jsonArray.getString(i)));
            }
        }catch (Exception e){
            return false;
        }

        return true;
    }


    /**
    * Unpack json string and puts the details of all the movie series
    *
    * @see SeriesContent
    *
    * @param data json response
    * @param contents array list of the series so far downloaded
    * @param seriesSource tree map of all series that are downloaded
    * @return if unpacking was successful
    */
    public boolean unpackSeries(String data,ArrayList<SeriesContent> contents,TreeMap<String,SeriesContent> seriesSource){
        //group and part numbers keep their last value across the files of one series
        int groupID, partNumber;
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            if (!object.isNull("PagesCount"))
                pageCount = object.getInt("PagesCount");

            jsonArray = object.getJSONArray("Value");
            if (jsonArray==null){
                error = "1";
                return true;
            }

            for (int i=0;i<jsonArray.length();i++){
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");
                String cid = object.getString("ContentID");

                //check the static tree map of series if the series exists:
                SeriesContent tempSeries = seriesSource.get(cid);
                if (tempSeries!=null){
                    contents.add(tempSeries);
                    continue;
                }

                //add series attributes to series contents
                SeriesContent tempContent = new SeriesContent();
                groupID = 0;
                partNumber = 0;

                tempContent.setTitle(object.getString("ContentTitle"));
                tempContent.setcID(cid);
                tempContent.setBought(object.getBoolean("IsBought"));
                tempContent.setFave(object.getBoolean("IsFavorite"));
                tempContent.setPrice(object.getString("Price"));

                //FileInfo section
                JSONArray tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");
                // PlayTime is optional and set only when not null. UsageID is required, and a
                // missing one fails the whole response.
                for (int j=0;j<tempArray.length();j++) {
                    Content.ContentInfo contentInfo = new Content.ContentInfo();
                    contentInfo.setPath(tempArray.getJSONObject(j).getString("VodAddress"));
                    contentInfo.setFileName(tempArray.getJSONObject(j).getString("ContentFileTitle"));
                    contentInfo.setId(tempArray.getJSONObject(j).getString("ID"));
                    if (!tempArray.getJSONObject(j).isNull("PlayTime"))
                        contentInfo.setPlayTime(tempArray.getJSONObject(j).getLong("PlayTime"));
                    contentInfo.setUsageID(tempArray.getJSONObject(j).getString("UsageID"));
                    // groupID and partNumber are set only when the field is present and non-empty.
                    // Otherwise they keep the value from the previous file of the same series. A
                    // non-numeric value makes Integer.parseInt throw NumberFormatException, which
                    // fails the response below as a JSONException does.
                    if (!tempArray.getJSONObject(j).isNull("GroupPartTitle"))
                        if (!tempArray.getJSONObject(j).getString("GroupPartTitle").equals(""))
                            groupID = Integer.parseInt(tempArray.getJSONObject(j).getString("GroupPartTitle"));
                        else
                            Log.e("json", "inner Group");
                    else
                        Log.e("json", "outer group");
                    if (!tempArray.getJSONObject(j).isNull("PartNumber"))
                        if (!tempArray.getJSONObject(j).getString("PartNumber").equals(""))
                            partNumber = Integer.parseInt(tempArray.getJSONObject(j).getString("PartNumber"));
                        else
                            Log.e("json", "inner part");
                    else
                        Log.e("json", "outer part");


                    //put each available image into the tempContent
                    if (groupID==0) {
                        // A file counts as a series image only while groupID is still 0. Once any
                        // file has set a group, later files with a zero partNumber are dropped.
                        // Files with a non-zero part become episodes, keyed by part, group and
                        // type.
                        switch(tempArray.getJSONObject(j).getString("ContentTypeID")){
                            case "1":
                                tempContent.setHorizontalImage(contentInfo);
                                break;
                            case "2":
                                tempContent.setVerticalImage(contentInfo);
                                break;
                            case "3":
                                tempContent.setTileImage(contentInfo);
                                break;
                            case "4":
                                tempContent.setPosterImage(contentInfo);
                                break;
                        }

                    }else if (partNumber!=0){
                        /**Add the episodes if exists in the FileInfo section*/
                        tempContent.addEpisode(partNumber,groupID,
                                tempArray.getJSONObject(j).getString("ContentTypeID"),
                                contentInfo);

                    }

                }

                //Metadata section
                tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");
                // Only the metadata IDs listed here are copied. Others are ignored.
                for (int j=0;j<tempArray.length();j++){
                    switch (tempArray.getJSONObject(j).getString("MetadataID")){/**IDs are explained in unpackMovie*/
                        case "1":
                            tempContent.setMainTitle(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "2":
                            tempContent.setLatinTitle(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "3":
                            tempContent.setStory(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "4":
                            tempContent.setDirector(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "8":
                            tempContent.setGenre(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "10":
                            tempContent.setYear(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "11":
                            tempContent.setImdbRate(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "24":
                            tempContent.setLanguage(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "25":
                            tempContent.setCountry(tempArray.getJSONObject(j).getString("Value"));
                            break;
                    }
                }

                // The new series is cached by its ContentID, and later pages or calls reuse it.
                seriesSource.put(tempContent.getcID(),tempContent);

                contents.add(tempContent);
            }

        }catch (JSONException | NumberFormatException j){
            Log.d("json error","error in series: "+j.toString());
            return false;
        }

        return true;
    }

    /**
    * @see #unpackMovie(String, ArrayList, boolean, TreeMap)
    * @see #unpackTV(String, ArrayList, boolean, TreeMap)
    * @see #unpackPosters(String, ArrayList)
    *
    * Simply uses other route functions to make the response
    *
    * @return if all the next three functions were successful and up to expectations
    */
    public boolean unpackHome(String data,ArrayList<MovieContent> movie,ArrayList<TVContent> tv,
                             ArrayList<HomeActivity.Slides> poster,TreeMap<String,MovieContent> movieSource,
                              TreeMap<String ,TVContent> tvSource){
        // The same response is parsed three times, once per section. The && stops at the first
        // failure, so if movies fail, tv and poster are never filled. If tv fails, movie has
        // already been appended to. pageCount ends up with whatever the last parser that ran read.
        return unpackMovie(data, movie, true, movieSource) && unpackTV(data, tv, true, tvSource) && unpackPosters(data, poster);
    }

    /**
     * Unpack json string and puts the details of all the movie, either for
     * a certain genre or all of the payed packages movies
     * or home {@link #unpackHome(String, ArrayList,ArrayList,ArrayList,TreeMap,TreeMap)}
     *
     * @see MovieContent
     *
     * @param data json response
     * @param contents to the contents (genre or all) array list
     * @param home is the view home
     * @param movieSource tree map of all movies that are downloaded
     * @return if unpacking was successful
     */
    public boolean unpackMovie(String data,ArrayList<MovieContent> contents,boolean home,TreeMap<String,MovieContent> movieSource){
        // Each call parses the whole response again and points the shared object at it. When it
        // returns, object holds the last parsed element, so call reset before building a new
        // request with addPair.
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            if (!object.isNull("PagesCount"))
                pageCount = object.getInt("PagesCount");

            // On the home response the list sits under Value.Movies. Otherwise Value itself is the
            // list.
            if (home) {
                object = object.getJSONObject("Value");
                jsonArray = object.getJSONArray("Movies");
            }
            else
                jsonArray = object.getJSONArray("Value");
            if (jsonArray==null){
                error = "1";
                return true;
            }

            for (int i=0;i<jsonArray.length();i++){
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");
                String cid = object.getString("ContentID");


                // Movies already in movieSource are reused without re-reading. Bought and favorite
                // flags keep the values from when the movie was first cached.
                MovieContent tempMovie = movieSource.get(cid);
                if (tempMovie!=null){
                    // the movie is already there so we don't have to download it again
                    contents.add(tempMovie);
                    continue;
                }

                //add movies attributes to movie contents
                MovieContent tempContent = new MovieContent();

                tempContent.setTitle(object.getString("ContentTitle"));
                tempContent.setcID(cid);
                tempContent.setBought(object.getBoolean("IsBought"));
                tempContent.setFave(object.getBoolean("IsFavorite"));
                tempContent.setPrice(object.getString("Price"));

                //case for content file info
                JSONArray tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");
                // A missing required key in any file fails the whole response. contents keeps what
                // was appended before that.
                for (int j=0;j<tempArray.length();j++){
                    /** File types handled here {ContentTypeID}:
                     * 1- Horizontal (also used as tile)
                     * 2- Vertical
                     * 4- Poster
                     * 5- Movie file
                     *
                     * Details of plot and other available {MetadataID}:
                     * 1- Main title
                     * 2- Latin title
                     * 3- Story
                     * 4- Director
                     * 5- Producer
                     * 6- Cast
                     * 7- About
                     * 8- Genre
                     * 9- Writer
                     * 10- Year
                     * 11- IMDB Rate
                     * 13- Quality
                     * 14- Length
                     * 24- Language
                     * 25- Country*/
                    Content.ContentInfo contentInfo = new Content.ContentInfo();
                    contentInfo.setPath(tempArray.getJSONObject(j).getString("VodAddress"));
                    contentInfo.setFileName(tempArray.getJSONObject(j).getString("ContentFileTitle"));
                    contentInfo.setId(tempArray.getJSONObject(j).getString("ID"));
                    if (!tempArray.getJSONObject(j).isNull("PlayTime"))
                        contentInfo.setPlayTime(tempArray.getJSONObject(j).getLong("PlayTime"));
                    contentInfo.setUsageID(tempArray.getJSONObject(j).getString("UsageID"));
                    switch (tempArray.getJSONObject(j).getString("ContentTypeID")) {
                        case "5":
                            tempContent.setMedia(contentInfo);

                            break;
                        case "4":
                            tempContent.setPosterImage(contentInfo);
                            break;
                        case "2":
                            tempContent.setVerticalImage(contentInfo);
                            break;
                        // Type 1 fills both the horizontal and tile image, so a movie has a tile
                        // only if it has a horizontal file.
                        case "1":
                            tempContent.setHorizontalImage(contentInfo);
                            tempContent.setTileImage(contentInfo);
                            break;
                    }
                }
                tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");
                for (int j=0;j<tempArray.length();j++){
                    switch (tempArray.getJSONObject(j).getString("MetadataID")){/**IDs are explained above*/
                        case "1":
                            tempContent.setMainTitle(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "2":
                            tempContent.setLatinTitle(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "3":
                            tempContent.setStory(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "4":
                            tempContent.setDirector(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "5":
                            tempContent.setProducer(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "6":
                            tempContent.setCast(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "7":
                            tempContent.setAbout(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "8":
                            tempContent.setGenre(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "9":
                            tempContent.setWriter(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "10":
                            tempContent.setYear(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "11":
                            tempContent.setImdbRate(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "13":
                            tempContent.setQuality(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "14":
                            tempContent.setLength(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "24":
                            tempContent.setLanguage(tempArray.getJSONObject(j).getString("Value"));
                            break;
                        case "25":
                            tempContent.setCountry(tempArray.getJSONObject(j).getString("Value"));
                            break;
                    }
                }

                movieSource.put(tempContent.getcID(),tempContent);

                contents.add(tempContent);
            }


        }catch (JSONException j){
            Log.d("json error","error in movies: "+j.toString());
            return false;
        }

        return true;
    }


    /**
     * Unpack json string and puts the details of all the TV, either for
     * a certain genre or all of the payed packages channels
     * or home {@link #unpackHome(String, ArrayList,ArrayList,ArrayList,TreeMap,TreeMap)}
     *
     * @see TVContent
     *
     * @param data json response
     * @param contents to the contents (genre or all) array list
     * @param home is the view home
     * @param tvSource tree map of all channels that are downloaded
     * @return if unpacking was successful
     */
    public boolean unpackTV(String data,ArrayList<TVContent> contents,boolean home,TreeMap<String,TVContent> tvSource){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                error = object.getString("ErrorCode");
                return false;
            }

            if (!object.isNull("PagesCount"))
                pageCount = object.getInt("PagesCount");

            // On the home response the channels sit under Value.LiveTvs.
            if (home) {
                object = object.getJSONObject("Value");
                jsonArray = object.getJSONArray("LiveTvs");
            }
            else
                jsonArray = object.getJSONArray("Value");

            if (jsonArray==null){
                this.error = "1";
                return true;
            }

            for (int i=0;i<jsonArray.length();i++){
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");
                String cid = object.getString("ContentID");

                // Channels already in tvSource are reused. Their flags and files are not refreshed
                // from this response.
                TVContent tempTV = tvSource.get(cid);
                if (tempTV!=null){
                    contents.add(tempTV);
                    continue;
                }

                //add tv attributes to the contents
                TVContent tempContent = new TVContent();

                tempContent.setTitle(object.getString("ContentTitle"));
                tempContent.setcID(cid);
                tempContent.setBought(object.getBoolean("IsBought"));
                tempContent.setFave(object.getBoolean("IsFavorite"));
                tempContent.setPrice(object.getString("Price"));

                //case for content file info
                JSONArray tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");
                for (int j=0;j<tempArray.length();j++){/**For TV the ContentFileType is different: */
                    Content.ContentInfo contentInfo = new Content.ContentInfo();
                    contentInfo.setPath(tempArray.getJSONObject(j).getString("VodAddress"));
                    contentInfo.setFileName(tempArray.getJSONObject(j).getString("ContentFileTitle"));
                    contentInfo.setId(tempArray.getJSONObject(j).getString("ID"));
                    contentInfo.setUsageID(tempArray.getJSONObject(j).getString("UsageID"));
                    // Channels use type 14 for the stream and 3 for the tile. Type 5, which movies
                    // use, is ignored here.
                    switch (tempArray.getJSONObject(j).getString("ContentTypeID")) {
                        case "14":/**This one*/
                            tempContent.setMedia(contentInfo);

                            break;
                        case "3":/**and this one*/
                            tempContent.setTileImage(contentInfo);
                            break;
                    }
                }

                //case for Metadata
                tempArray = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");
                // Only the first entry with MetadataID 27 is kept. The break stops the search at
                // that entry.
                for (int j=0;j<tempArray.length();j++){
                    /**Like what are explained in unpackMovie, only the first genre is needed*/
                    if (tempArray.getJSONObject(j).getString("MetadataID").equals("27")) {
                        tempContent.setGenre(tempArray.getJSONObject(j).getString("Value"));
                        break;
                    }
                }

                tvSource.put(tempContent.getcID(),tempContent);
                contents.add(tempContent);
            }


        }catch (JSONException j){
            Log.d("error","error in tv: "+j.toString());
            return false;
        }

        return true;
    }


    /**
    * Method used to use different service codes to unpack json responses
    *
    * @see #SIGNIN
    * @see #REGISTER
    * @see #CHECK
    * @see #CHECK_VERSION
    * @see #GET_TIME
    * @see #CHECK_SEARCH
    * @see #BALANCE
    * @see #CHECK_TOKEN
    *
    * @param data json strings of responses
    * @param operation operations allowed a number given above {@link #SIGNIN} etc...
    * @return If the unpacking was successful
    */
    public boolean unpack(String data,int operation){
        try {
            object = new JSONObject(data);
            //check if operation is successful
            if (!object.getBoolean("Status")) {
                // The server's error code is kept for getError. It is cleared only by reset, not
                // by a later successful unpack.
                error = object.getString("ErrorCode");
                Log.d("signIn","Code error is: "+error);
                return false;
            }

            switch (operation){
                case SIGNIN:
                    // The token is read before object is switched to AddInfo, because Value sits
                    // on the top-level response.
                    token = object.getString("Value");
                    object = object.getJSONObject("AddInfo");

                    if (!object.isNull("AddInfoMessage"))
                        value = object.getString("AddInfoMessage");

                    // A missing AddInfoValue is stored as -1, so callers can tell it apart from a
                    // real number.
                    if (object.isNull("AddInfoValue"))
                        time = -1;
                    else
                        time = object.getLong("AddInfoValue");
                    return true;
                case REGISTER:
                    value = object.getString("Value");
                    return true;
                case GET_TIME:
                    if (!object.isNull("Value")) {
                        time = object.getLong("Value");
                        // The server value is in seconds and is stored in milliseconds, e.g. 1500
                        // becomes 1500000.
                        time*=1000;
                        return true;
                    }
                    return false;
                case CHECK:
                    return true;
                case CHECK_VERSION:
                    object = object.getJSONObject("Value");
                    value = object.getString("Version");
                    // A Version of "-1" returns early. isForce and url are left as they were, so
                    // reset first if their old values must not leak through.
                    if (value.equals("-1"))
                        return true;

                   // ForceUpdate is compared as the string "1". Any other value, including a
                   // number 1, means not forced.
                   isForce = object.getString("ForceUpdate").equals("1");
                    url = object.getString("URL");
                    return true;
                case CHECK_TOKEN:
                    return true;
                case CHECK_SEARCH:
                    /**we don't need the content for this one*/
                    if (object.getJSONArray("Value").length()==0)
                        error = "null";
                    return true;
                case BALANCE:
                    value = object.getString("Value");
                    return true;
                // Unknown operation codes return false without touching error.
                default:
                    return false;
            }

        }catch(JSONException j){
            Log.d("error","here= "+j.toString());
            return false;
        }
    }

    /**return token as a string*/
    public String getToken() {
        // Empty after reset, and set only by a successful SIGNIN unpack.
        return token;
    }

    /**return the value received from the response*/
    public String getValue() {
        // Holds the last value set by SIGNIN, REGISTER, BALANCE or CHECK_VERSION. Other operations
        // leave it unchanged.
        return value;
    }

    /**return error code (call after an unpack function fails)*/
    public String getError() {
        return error;
    }

    /**return page counts, if the response returns multiple contents*/
    public int getPageCount() {
        // Zero until a response with PagesCount is parsed. After that it is the last count seen,
        // even across reset.
        return pageCount;
    }




}
