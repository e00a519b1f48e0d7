/*
 * Queues days of health data and uploads their daily totals to a sync server. The queue is stored
 * in NativeStorage under "syncdays" as a JSON map from a day key to a count. A day key is local
 * midnight formatted with dateFormat. taskInbackground and taskOnopen list the days since
 * "syncdaylastqueued" and pass them to syncDays, which merges them into the map and, guarded by
 * the static syncing flag, calls syncDaysNow. syncDaysNow reads each day's totals through Client,
 * trims the batch and hands it to syncToServer, which POSTs it and removes acknowledged days from
 * the queue. The "sync" settings object decides whether anything runs, and a server "stop" command
 * turns it off and cancels the periodic WorkManager job.
 */
package com.syralix.plugins.healthconnect;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String LOG_TAG = "hcbs.Utils";
    public static final boolean debug = false;

    /**
     * JSON text of the last record built for today; during auto sync a today record equal to it is
     * skipped, and stop() nulls it so the next one is sent.
     */
    public static String lastTodayData = null;
    /**
     * Same cache for yesterday, consulted only by foreground syncs.
     */
    public static String lastYesterdayData = null;

    /**
     * Process-wide guard. syncDays sets it; syncDaysNow clears it when there is nothing to send or
     * the granted types can't be read, otherwise the finally block in syncToServer does.
     */
    public static boolean syncing = false;
    /**
     * Sent as the id query parameter of the upload URL; a stored typeRequestedId that differs from
     * it makes isSyncLive false.
     */
    public static final Integer DEVICE_ID = 14;

    public Context context = null;
    public NativeStorage settings = null;
    public Client client = null;

    /**
     * Pattern of every day key; getDate also parses ten-character input with just its yyyy-MM-dd
     * part.
     */
    public String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * setWorker enqueues and unsetWorker cancels by this name, so the two must match.
     */
    String UniqueWorkName = "HCSyncPeriodicWorker";

    public static Utils newInstance()
    {
        return new Utils();
    }

    public static Utils newInstance(Context context)
    {
        Utils instance = new Utils();
        instance.initContext(context);
        return instance;
    }

    public void initContext(Context context)
    {
        this.context = context;
    }

    /**
     * Creates NativeStorage once and only when a context is set; without a context settings stays
     * null and the methods that read it fail.
     */
    public void initSettings()
    {
        if(context!=null && settings==null) {
            this.settings = new NativeStorage(context);
        }
    }

    public void initClient()
    {
        if(context!=null && client==null) {
            client = new Client();
            client.getInstance(context);
        }
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void start() {
        //stub
    }

    /**
     * Persists live=false, drops the whole queue, clears the today cache so the next today record
     * is sent even if unchanged, and cancels the periodic job. It needs settings and client to be
     * initialized already.
     */
    public void stop(JSONObject sync) {
        try {
            sync.put("live", false);
            settings.setString("sync", sync.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        settings.remove("syncdays");
        lastTodayData = null; //trick to force inserting daily data
        unsetWorker();
        client.disconnect();
    }

    public boolean isSyncLive(JSONObject sync)
    {
        try {
            // True only when "live" is present and true and any typeRequestedId equals DEVICE_ID;
            // a non-boolean "live" throws and ends in false.
            return sync != null && sync.has("live") && (!sync.has("live") || sync.getBoolean("live")) && (!sync.has("typeRequestedId") || sync.getInt("typeRequestedId") == DEVICE_ID);
        } catch (JSONException e) {
        }
        return false;
    }

    public boolean isSyncAutoInbackground(JSONObject sync)
    {
        try {
            // Reduces to settings.auto.inbackground being present and true; a missing level or a
            // non-boolean value gives false.
            return sync != null && sync.has("settings") && sync.getJSONObject("settings").has("auto") && (!sync.getJSONObject("settings").has("auto") || sync.getJSONObject("settings").getJSONObject("auto").has("inbackground")) && (!sync.getJSONObject("settings").has("auto") || !sync.getJSONObject("settings").getJSONObject("auto").has("inbackground") || sync.getJSONObject("settings").getJSONObject("auto").getBoolean("inbackground") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isSyncAutoOnopen(JSONObject sync)
    {
        try {
            // Same test as isSyncAutoInbackground, on settings.auto.onopen.
            return sync != null && sync.has("settings") && sync.getJSONObject("settings").has("auto") && (!sync.getJSONObject("settings").has("auto") || sync.getJSONObject("settings").getJSONObject("auto").has("onopen")) && (!sync.getJSONObject("settings").has("auto") || !sync.getJSONObject("settings").getJSONObject("auto").has("onopen") || sync.getJSONObject("settings").getJSONObject("auto").getBoolean("onopen") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isAuthed(JSONObject settings){
        try {
            if( settings == null || !settings.has("settings") || !settings.getJSONObject("settings").has("types"))
                return false; // we dont have auth
            else if(settings.getJSONObject("settings").getJSONArray("types").length() == 0){
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        JSONObject ret = new JSONObject();

        try {
            if(ret.has("result") && ret.getInt("result") == 1) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean taskInbackground() { //true = has finished syncing or sent to queue for sync
        // Queues every day up to today in background mode without reading data immediately. It
        // returns true once syncDays ran without a JSONException, whatever syncDays returned.
        this.initSettings();
        JSONObject sync = settings.getItem("sync");
        if(isSyncLive(sync) && isSyncAutoInbackground(sync)) {
            JSONArray days = getDaysSinceLastSyncDayUntilToday();
            try {
                syncDays(days, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
        return true;
    }

    public JSONArray getDaysSinceLastSyncDayUntilYesterday()
    {
        return getDaysSinceLastSyncDay(getDateFormatted(getYesterdayDate()));
    }

    public JSONArray getDaysSinceLastSyncDayUntilToday()
    {
        return getDaysSinceLastSyncDay(getDateFormatted(getTodayDate()));
    }

    public JSONArray getDaysSinceLastSyncDay(String dayUntil)
    {
        String day = null;
        // The stored value is the last day already queued, so the list starts the day after it;
        // with no valid stored day only dayUntil itself is returned.
        day = settings.getString("syncdaylastqueued");
        if(!isValidDate(day))
            day=dayUntil;
        else
            day = getDateFormatted(getPlusOneDay(getDate(day)));

        JSONArray days = new JSONArray();
        int maxTotalloops = 1000;
        // Compares the yyyy-MM-dd prefixes as strings, which orders correctly because the fields
        // are zero-padded; for a last queued day three days back this yields the two days between
        // and dayUntil. The 1000 cap bounds the loop.
        while(day.substring(0, 10).compareTo(dayUntil.substring(0, 10)) <= 0 && days.length() < maxTotalloops){
            days.put(day);
            day = getDateFormatted(getPlusOneDay(getDate(day)));
        }
        return days;
    }

    //Update by opening app
    public boolean taskOnopen() {
        this.initSettings();
        JSONObject sync = settings.getItem("sync");
        if(isSyncLive(sync) && isSyncAutoOnopen(sync)) {
            Long now = new Date().getTime();
            try {
                // Skips the sync when the previous attempt was under 90 seconds ago; lastTry is
                // read from storage, where it is written only when syncToServer or stop saves
                // "sync".
                if (sync.has("lastTry") && now - sync.getLong("lastTry") < 90 * 1000) {
                    return false;//app open called too frequently
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray days = getDaysSinceLastSyncDayUntilToday();
            try {
                // Foreground, enqueue-only: the whole stored queue is then synced, not just these
                // days.
                syncDays(days, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }

        return true;
    }


    //queues the given days and syncs the queue, unless a sync is already running
    public boolean syncDays(JSONArray days, boolean inbg, boolean enqueueOnly) throws JSONException {
        this.initSettings();
        this.initClient();
        this.initSyncVars();
        Long now;

        // Map of day key to the number of times it was queued.
        JSONObject daysToSyncQueued = settings.getItem("syncdays");

        JSONObject sync = settings.getItem("sync");

        // Stays null in enqueue-only mode, which makes syncDaysNow work through the whole queue
        // and use the today/yesterday caches; otherwise it holds just the days passed here.
        JSONObject daysToSyncNow = null;
        String lastSyncableDay = null;
        if(!enqueueOnly) {
            daysToSyncNow = new JSONObject();
        }

        // Returning here leaves syncing untouched, since it is only set further down.
        if(!isSyncLive(sync)) return false;//not live, ignore, don't do anything

        // An empty request still goes on to sync when the stored queue has days.
        if(days==null || days.length()==0){
            if(daysToSyncQueued.length()==0){
                return false;
            }
        }else{//process days to sync
            for(int i=0; i<days.length(); i++){
                String day = days.getString(i);
                if(isValidDate(day)){
                    day = getDateFormatted(getDate(day));
                    if(day!=null && !day.equals("")){
                        if(daysToSyncQueued.has(day)){
                            // While a sync is running an already queued day keeps its count; a new
                            // day always starts at 1.
                            if(!syncing)
                                daysToSyncQueued.put(day, daysToSyncQueued.getInt(day)+1);
                        }else{
                            daysToSyncQueued.put(day, 1);
                        }
                        if(!enqueueOnly)
                            daysToSyncNow.put(day, 1);
                        lastSyncableDay = day;
                    }
                }
            }

            settings.setString("syncdays",daysToSyncQueued.toString());
            // Only enqueue mode advances the marker that getDaysSinceLastSyncDay starts from.
            if(enqueueOnly && lastSyncableDay!=null) {
                settings.setString("syncdaylastqueued",lastSyncableDay);
            }
        }

        now = new Date().getTime();
        // Set on the in-memory object only; it is saved when syncToServer stores "sync" after a
        // successful result.
        sync.put("lastTry", now);

        // Checked and set under one lock, so two threads can't both start a sync.
        synchronized (Utils.class) {
            if(syncing){ // duplicate call, jsut ignore
                return false;
            }
            syncing = true;
        }
        // From here the flag is owned by syncDaysNow or syncToServer, and each of their return
        // paths clears it.
        return syncDaysNow(sync, daysToSyncQueued, now, inbg, daysToSyncNow);

    }

    private String getYesterdayString() {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return format.format(atStartOfDay(cal.getTime()));
    }

    private Date getYesterdayDate() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return yesterday.getTime();
    }

    private Date getTodayDate() {
        return Calendar.getInstance().getTime();
    }

    //returns false if the days are not synched and it needs to be retried
    public boolean syncDaysNow(JSONObject sync, JSONObject daysToSyncQueued, long now, boolean inbg, JSONObject daysToSyncNow) throws JSONException {
        JSONArray data = new JSONArray();
        JSONObject daysToSubstract = new JSONObject();

        JSONArray types = new JSONArray();
        // Granted permission aliases are the types getDataForDay queries.
        try{
            types = client.getGrantedPermissionAliases(client.getGrantedPermissions());
        }catch (Exception ee)
        {
            // Without the types no day can be read, so nothing is sent and the queue is kept.
            syncing = false;
            return false;
        }


        // names() is null for an empty object, hence the fallback to an empty array.
        String[] days = toStringArray(daysToSyncNow==null ? daysToSyncQueued.names() : daysToSyncNow.names());
        if(days==null) days = new String[]{};
        // Newest first, so after cutting at a found key the array holds only older days.
        Arrays.sort(days, Comparator.reverseOrder());
        String today =  getDateFormatted(new Date());
        String yesterday = getDateFormatted(getYesterdayDate());

        // In the background today is never sent; with keys today, yesterday and an older day at
        // 10:00, only the older day remains.
        if (inbg) {
            int i = Arrays.binarySearch(days, today, Comparator.reverseOrder());
            if(days.length>0 && i >= 0){
                days = Arrays.copyOfRange(days, i + 1, days.length);
            }
            if(days.length>0 && getHourOfDayFromDate(getTodayDate())<=13) {//before 14:00 the background sync also cuts the list at yesterday
                // The binarySearch comparator must match the descending sort order, or the search
                // result is undefined.
                i = Arrays.binarySearch(days, yesterday, Comparator.reverseOrder());
                if(i>=0){
                    days = Arrays.copyOfRange(days, i + 1, days.length);
                }
            }
        }

        for (int i = 0; i < days.length; i++) {
            String day = days[i];
            if(!isValidDate(day)){//this is total count, (to be) substracted from total queue
                daysToSubstract.put(day, daysToSyncQueued.getInt(day));
                continue;
            }
            JSONObject dayData = getDataForDay(day, types);
            if(dayData!=null && dayData.length()!=0){
                // Today stays in the queue, never in daysToSubstract, so later syncs resend it as
                // it grows.
                if(day.equals(today)){
                    if(daysToSyncNow==null){//only read from cache during auto sync, cache used for manual sync fufills syncs throughout the day and we have no way to detect the day changes
                        if(
                                lastTodayData==null
                                        ||
                                        !lastTodayData.equals(dayData.toString())
                        )
                            lastTodayData = dayData.toString();
                        else
                            continue;// the data is the same as previous one so we dont add it again
                    }else{
                        // A manual sync always sends today and refreshes the cache.
                        lastTodayData = dayData.toString();
                    }
                }else if(!inbg && day.equals(yesterday)){
                    if(daysToSyncNow==null){//only read from cache during auto sync, cache used for manual sync fufills syncs throughout the day and we have no way to detect the day changes
                        if(
                                lastYesterdayData==null
                                        ||
                                        !lastYesterdayData.equals(dayData.toString())
                        )
                            lastYesterdayData = dayData.toString();
                        else
                            continue;// the data is the same as previous one so we dont add it again
                    }else{
                        // A manual sync always sends yesterday and refreshes the cache.
                        lastYesterdayData = dayData.toString();
                    }
                }else{
                    // Past days are sent once; their whole queued count is scheduled for removal.
                    daysToSubstract.put(day, daysToSyncQueued.getInt(day));
                }
                int previousLength = dayData.length();
                data.put(dayData);

                // Precedence groups this as (inbg and (3 records or index 7 reached)) or
                // (foreground and 40 records); index i counts list positions, including days
                // skipped above.
                if(inbg && (data.length()>=3 || i >= 7) || !inbg && data.length()>=40)//limit the number of days sent at once
                    break;
            }else{
                // A day with no readable data is dropped from the queue without being sent.
                daysToSubstract.put(day, daysToSyncQueued.getInt(day));
            }
        }

        // Nothing to upload, but invalid and empty days are still removed and the flag is
        // released.
        if(data.length()==0){
            subtractDayscount(daysToSyncQueued, daysToSubstract);
            syncing = false;
            return false;
        }

        return syncToServer(sync, daysToSyncQueued, data, daysToSubstract, inbg);
    }

    public boolean syncToServer(JSONObject sync, JSONObject dayQueue, JSONArray data, JSONObject daysToSubstract, boolean inbg) {

        // The host comes from NativeStorage's PREFIX, with "www" used when it is blank.
        String hostUrl = getHostUrl(this.settings.PREFIX);
        try {
            URL url = new URL(hostUrl + "/ws-my-device/subscription?id=" + DEVICE_ID);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", sync.getString("uid"));
            jsonParam.put("secret", sync.getString("secret"));
            jsonParam.put("data", data);

            if(dayQueue!=null) {
                try {
                    // Days still pending after this batch, e.g. 6 queued minus 2 being removed
                    // gives r=4; it is added only above 2.
                    long remainingDaysQueued = dayQueue.length() - daysToSubstract.length();
                    if (remainingDaysQueued > 2)//we send this only if more than two days to sync are enqueued
                        jsonParam.put("r", (remainingDaysQueued));
                } catch (Exception ee) {
                }
            }
            // Tags the request as coming from a background sync.
            if(inbg)
                jsonParam.put("_","b");

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(jsonParam.toString());

            os.flush();
            os.close();

            int HttpResult =conn.getResponseCode();
            // Any other status is neither read nor an error: the queue is kept and the method
            // still returns true.
            if(HttpResult ==HttpURLConnection.HTTP_OK || HttpResult ==HttpURLConnection.HTTP_CREATED) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();

                //parse from sb the commands and status
                JSONObject response = new JSONObject(sb.toString());

                // Only result 1 records lastTime, persists sync (including lastTry) and removes
                // the sent days from the queue.
                if(response.has("result") && response.getInt("result")==1){
                    sync.put("lastTime", new Date().getTime());
                    settings.setString("sync", sync.toString());
                    //remove from queue if answer is registered to db
                    subtractDayscount(dayQueue, daysToSubstract);
                }

                if(response.has("commands")){
                    // Handled whatever the result value, so the server can stop syncing even after
                    // a rejected upload.
                    processCommands(response.getJSONArray("commands"), sync);
                }
            }

            conn.disconnect();

        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }finally{
            // Releases the guard on success, non-OK status and exception alike.
            syncing = false;
        }

        return true;
    }

    public void subtractDayscount(JSONObject daysToSyncQueued, JSONObject daysToSubstract)
    {
        try {
            // Each queued count is reduced by the amount captured for that day; a day absent from
            // the queue makes getInt throw, which ends the loop before anything is saved.
            JSONArray days = daysToSubstract.names();//remove the lines that have just been synced or empty (0 data found)
            if(days!=null){
                for (int i = 0; i < days.length(); i++) {
                    String day = days.getString(i);
                    daysToSyncQueued.put(day, daysToSyncQueued.getInt(day) - daysToSubstract.getInt(day));
                    // Counts that fall to zero or below remove the day, so the map keeps only days
                    // still owed.
                    if (daysToSyncQueued.getInt(day) < 1)
                        daysToSyncQueued.remove(day);
                }
                settings.setString("syncdays", daysToSyncQueued.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void processCommands(JSONArray commands, JSONObject sync) {
        // Only "stop" acts; other commands and entries without "command" are ignored, and a
        // non-object entry ends the loop.
        if(commands!=null){
            try {
                for(int i=0; i<commands.length(); i++){
                    JSONObject c = commands.getJSONObject(i);
                    if(c.has("command")){
                        switch (c.getString("command")){
                            case "stop": stop(sync); break;
                            default: break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getDataForDay(String day, JSONArray types) {

        JSONObject ret = null;
        // Null only for an unparseable day; otherwise the record at least carries "date".
        Date dayObj = getDate(day);
        if(dayObj == null)
            return ret;

        ret = new JSONObject();

        // Bounds are local midnight to 23:59:59.999 of the same day, both inclusive.
        long start = atStartOfDay(dayObj);
        long end = atEndOfDay(dayObj);

        Instant startTime = Instant.ofEpochMilli(start);
        Instant endTime = Instant.ofEpochMilli(end);

        try {
            for(int i=0; i<types.length(); i++){
                String type = types.getString(i);
                // Stays empty when the query throws, so that type is simply left out.
                JSONObject tmp = new JSONObject();
                try {

                    if(type.equals("steps") || type.equals("caloriesActive")){
                        tmp = client.queryAggregated(startTime, endTime, type);
                    }else{
                        tmp = client.queryAggregated(startTime, endTime, type);
                    }

                }catch (Exception ee)
                {
                    ee.printStackTrace();
                }

                try {
                    // A result counts only with result 1 and a "value" inside "data"; types other
                    // than the four below add no field.
                    if(tmp!=null && tmp.has("result") && tmp.getInt("result")==1){
                        tmp = tmp.getJSONObject("data");
                        if(tmp.has("value")){
                            switch (type){
                                // Truncates to two decimals: 1234.5678 becomes 123456 / 100.0 =
                                // 1234.56.
                                case "distance": ret.put("meters", ((int)(100*tmp.getDouble("value")))/100.0d); break;
                                case "exercise": ret.put("seconds", tmp.getInt("value")); break;
                                case "steps": ret.put("steps", tmp.getInt("value")); break;
                                case "caloriesActive": ret.put("kcal", tmp.getInt("value")); break;
                                default: break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ret.put("date", day);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean isValidDate(String sourceDate) {
        // Valid means getDate parses it, in either the full pattern or the ten-character date-only
        // form.
        if(sourceDate==null || sourceDate.equals("") || sourceDate.length()==0 || getDate(sourceDate)==null)
            return false;
        return true;
    }

    public Date getDate(String sourceDate) {
        try {
            // Ten characters selects "yyyy-MM-dd"; any other length uses the full pattern, and a
            // parse failure returns null.
            return new SimpleDateFormat(dateFormat.substring(0, sourceDate.length()==10 ? 10 : dateFormat.length())).parse(sourceDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getPlusOneDay(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar carries month and year rollover, so the last day of a month moves to the first
        // of the next.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public int getHourOfDayFromDate(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // 24-hour value in the default time zone; syncDaysNow treats 13 and earlier as before
        // 14:00.
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public String getDateFormatted(Date date)
    {
        try {
            // Normalizes any instant to its local midnight, so all times of one day map to one
            // queue key; any exception returns null.
            return new SimpleDateFormat(dateFormat).format(atStartOfDay(date));
        } catch (Exception ee) {
            return null;
        }
    }

    public long atEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return  calendar.getTimeInMillis();
    }


    public long atStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return  calendar.getTimeInMillis();
    }


    public String[] toStringArray(JSONArray array) {
        // Null passes through, and syncDaysNow replaces it with an empty array.
        if (array == null)
            return null;

        String[] arr = new String[array.length()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = array.optString(i);
        }
        return arr;
    }

    public String getHostUrl(String settingsdomainprefix) {
        // A null or blank prefix falls back to "www"; otherwise the prefix is used as the host's
        // first label.
        String ret = "www";
        if(settingsdomainprefix!=null && !settingsdomainprefix.trim().equals("")){
            ret = settingsdomainprefix;
        }
        ret = "https://"+ret+".syncservice.example";
        return ret;
    }

    public boolean setWorker() {
        try{
            // Runs SyncWorker every 12 hours; KEEP leaves an already scheduled job and its timing
            // untouched, so repeated calls do not reset it. Any exception gives false.
            final PeriodicWorkRequest saveRequest =
                    new PeriodicWorkRequest.Builder(SyncWorker.class, 12, TimeUnit.HOURS)
                            .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    UniqueWorkName,
                    ExistingPeriodicWorkPolicy.KEEP,
                    saveRequest);
            return true;
        }catch(Exception ee)
        {

        }
        return false;
    }

    public boolean unsetWorker() {
        try {
            // Cancels by the same unique name; failures return false.
            WorkManager.getInstance(context).cancelUniqueWork(UniqueWorkName);
            return true;
        }catch(Exception e)
        {

        }
        return false;
    }

    public void initSyncVars()
    {
    }

}
