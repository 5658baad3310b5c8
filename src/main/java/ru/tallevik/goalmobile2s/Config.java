/*
 * Copies the default shared preferences to and from a JSON document at a content Uri, using Gson.
 * exportConfig sorts each stored value into one of five typed lists of key/value pairs on this
 * instance, then writes the instance as JSON. importConfig parses such a document into a new
 * instance and puts every pair into the preferences. Both directions build Gson with the same
 * version, which decides which tagged fields take part.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Since;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Config {

    @Since(CONFIG_VERSION)
    private ArrayList<Pair<String, String>> mStringProperties = new ArrayList<>();

    @Since(CONFIG_VERSION)
    private ArrayList<Pair<String, Float>> mFloatProperties = new ArrayList<>();

    @Since(CONFIG_VERSION)
    private ArrayList<Pair<String, Integer>> mIntegerProperties = new ArrayList<>();

    @Since(CONFIG_VERSION)
    private ArrayList<Pair<String, Long>> mLongProperties = new ArrayList<>();

    @Since(CONFIG_VERSION)
    private ArrayList<Pair<String, Boolean>> mBooleanProperties = new ArrayList<>();

    final static double CONFIG_VERSION = 1.0;

    public void exportConfig(Context context, Uri uri)
    {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);

        Map<String, ?> sharedPrefs = sp.getAll();
        Set<String> sharedPrefsNames = sharedPrefs.keySet();
        String[] sharedPrefsNamesArray = new String[sharedPrefsNames.size()];
        sharedPrefsNames.toArray(sharedPrefsNamesArray);

        // Pairs each value with the key at the same position in the key array, relying on keySet
        // and values walking the map in the same order. i advances for every value, including
        // types not handled below such as string sets, so the pairing stays aligned.
        int i = 0;
        for (Object sharedPrefsObj : sharedPrefs.values()) {
            Class clazz = sharedPrefsObj.getClass();

            if (clazz.equals(Boolean.class)) {
                mBooleanProperties.add(new Pair<>(sharedPrefsNamesArray[i], (Boolean) sharedPrefsObj));
            } else if (clazz.equals(String.class)) {
                mStringProperties.add(new Pair<>(sharedPrefsNamesArray[i], (String) sharedPrefsObj));
            } else if (clazz.equals(Float.class)) {
                mFloatProperties.add(new Pair<>(sharedPrefsNamesArray[i], (Float) sharedPrefsObj));
            } else if (clazz.equals(Integer.class)) {
                mIntegerProperties.add(new Pair<>(sharedPrefsNamesArray[i], (Integer) sharedPrefsObj));
            } else if (clazz.equals(Long.class)) {
                mLongProperties.add(new Pair<>(sharedPrefsNamesArray[i], (Long) sharedPrefsObj));
            }

            i++;
        }

        Gson gson = new GsonBuilder().setVersion(CONFIG_VERSION).create();
        String json = gson.toJson(this);

        // Open and write failures are only printed, and the method returns normally either way.
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
             OutputStreamWriter out = new OutputStreamWriter(outputStream)) {
            out.write(json);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean importConfig(Context context, Uri uri)
    {
        StringBuilder sb = new StringBuilder();
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            // Lines are joined without newlines, which leaves the JSON meaning unchanged because
            // line breaks between tokens are only whitespace.
            while ( (line = br.readLine()) != null ) {
                sb.append(line);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // If opening or reading fails, the text holds whatever was read so far, possibly nothing,
        // and parsing then decides the result.
        String text = sb.toString();


        Gson gson = new GsonBuilder().setVersion(CONFIG_VERSION).create();
        Config preferencesHolder;
        try
        {
            preferencesHolder = gson.fromJson(text, Config.class);
        }
        catch (JsonSyntaxException e)
        {
            return false;
        }

        // empty input gives no config
        if (preferencesHolder == null)
            return false;

        // Keys in the file are written over the existing preferences, and keys absent from the
        // file keep their current values. A key that appears in several lists ends with the value
        // from the last loop that writes it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // put all the string preferences
        for(Pair<String, String> idValuePair : preferencesHolder.mStringProperties)
            editor.putString(idValuePair.first, idValuePair.second);

        // put all the boolean preferences
        for(Pair<String, Boolean> idValuePair : preferencesHolder.mBooleanProperties)
            editor.putBoolean(idValuePair.first, idValuePair.second);

        // put all the float preferences
        for(Pair<String, Float> idValuePair : preferencesHolder.mFloatProperties)
            editor.putFloat(idValuePair.first, idValuePair.second);

        // put all the int preferences
        for(Pair<String, Integer> idValuePair : preferencesHolder.mIntegerProperties)
            editor.putInt(idValuePair.first, idValuePair.second);

        // put all the long preferences
        for(Pair<String, Long> idValuePair : preferencesHolder.mLongProperties)
            editor.putLong(idValuePair.first, idValuePair.second);

        // commit writes the values to storage before returning.
        editor.commit();

        return true;
    }

}
