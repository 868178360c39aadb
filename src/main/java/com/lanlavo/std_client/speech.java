package com.lanlavo.std_client;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class to handle end-devices speech: talking to the user and speech recognition.
 */
    public class speech {
    private TextToSpeech device_talk = null;

    public speech() {
        //initialize the speech engine and set default to English.
        device_talk = new TextToSpeech(DCCClientActivity.app, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine takes a language only once it is up. Set to US English first so that
                // a preference other than English or Spanish still leaves a defined language.
                if (status == TextToSpeech.SUCCESS) {
                    device_talk.setLanguage(Locale.US);
                    //then attempt to change it based on voice_language preference
                    set_language(DCCClientActivity.voice_language);
                }
            }
        });
    }
    //public method to set TTS language mode. options are
    //  English & Spanish, anything else leaves the language unchanged
    public void set_language(String new_lang) {
        // Matching is case sensitive, and a null new_lang throws here.
        switch (new_lang) {
            case "Spanish":
                Locale SpanishLocale = new Locale("spa", "MX");
                device_talk.setLanguage(SpanishLocale);
                break;
            case "English":
                device_talk.setLanguage(Locale.US);
        }
    }

    //speaks the given text to the user
    public void device_talk_to_user(String what_to_say) {
        // The cancel flag suppresses exactly one utterance and is then reset.
        if (DCCClientActivity.cancel_next_speech) {
            DCCClientActivity.cancel_next_speech = false;
            return; //we are cancelled.
        }
        //else keep talkin', first clean up the string (line breaks, underscores, abbreviations)
        String cmd = what_to_say.replaceAll("\n", " ").replaceAll("_", " ").replaceAll("(?i)Qty",
                "Quantity").replaceAll("(?i) Pn "," Part Number ");
        String[] all_tokens = cmd.split(" ");
        boolean IsNumberinUtterance = false;
        for (int i = 0; i < all_tokens.length; i++) {
            //detect if digits are in this command
            if (TextUtils.isDigitsOnly(all_tokens[i])) {
                // Only a digit token longer than 3 switches to chunked mode. "Bin 12345" is spoken
                // "Bin 1 2 3 4 5", while "Qty 12" stays one utterance.
                if ((all_tokens[i].length() > 3)) {
                    //flag it
                    IsNumberinUtterance = true;
                }
            }
        }
        // In chunked mode every digit-only token is spelled out, short ones included. QUEUE_ADD
        // keeps the pieces in order behind anything already queued.
        if (IsNumberinUtterance) {
            //if there are numbers, then build in chunks.
            for (int i = 0; i < all_tokens.length; i++) {
                //detect if digits are in this command
                if (TextUtils.isDigitsOnly(all_tokens[i])) {
                    //process long number
                    for (int x = 0; x < all_tokens[i].length(); x++) {
                        //speak it digit by digit
                        device_talk.speak(Character.toString(all_tokens[i].charAt(x)),
                                TextToSpeech.QUEUE_ADD, null, null);
                    }
                } else {
                    //just say the word, not numeric
                    device_talk.speak(all_tokens[i], TextToSpeech.QUEUE_ADD, null, null);
                }
            }

        }else{
            //this is fine, just talk it
            device_talk.speak(cmd, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    //starts the speech recognition activity
    public void talk_to_device() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");

        // The recognizer's result comes back to the activity under intent_code_speech.
        DCCClientActivity.activity.startActivityForResult(intent, DCCClientActivity.intent_code_speech);
    }

    //this routine manages the results from the speech-rec exercise
    public String do_command(ArrayList<String> text) {
        //special commands: NEXT, BACK
        String out = "";
        //match the first item in the list that begins with DCC
        for (int i = 0; i < text.size(); i++) {
            // Spaces are removed and the text is upper-cased, so "dcc next" matches DCCNEXT. Only
            // the first candidate that a branch handles decides the result; with no active screen
            // and no DCC word, "" is returned.
            String word = text.get(i).replaceAll(" ", "").toUpperCase();
            if (word.startsWith("DCC")) {
                //we have a valid word to treat as cmd
                if (word.startsWith("DCCENTER") || word.startsWith("DCCINTER") || word.startsWith("DCCNEXT")) {
                    if (DCCClientActivity.curr_scr != null) {
                        DCCClientActivity.curr_scr.press_enter();
                        return "NEXT";
                    } else {
                        return "!INVALID_COMMAND";
                    }
                } else if (word.startsWith("DCCBACK")) {
                    if (DCCClientActivity.curr_scr != null) {
                        DCCClientActivity.activity.onBackPressed();
                        return "BACK";
                    } else {
                        return "!INVALID_COMMAND";
                    }
                } else {
                    return "!INVALID_COMMAND";
                }
            } else {
                //see if we have an active screen editor
                if (DCCClientActivity.curr_scr != null) {
                    // The stored value is the space-stripped, upper-cased form, not the text as
                    // spoken.
                    DCCClientActivity.curr_scr.set_value(DCCClientActivity.transaction_data[DCCClientActivity.current_transaction_index].current_field, word);
                    DCCClientActivity.curr_scr.press_enter();
                    out = "RAWTEXT:" + word + ":NEXT";
                    return out;
                }
            }
        }
        return out;
    }

}
