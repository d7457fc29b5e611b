/*
 * Classifies decoded barcode text into a BarcodeType code plus a display label, and launches the
 * system action chosen for it. parseResult runs a fixed order of checks: YouTube, web URL,
 * contact, phone, email, "barcode:", "isbn:", Wi-Fi, SMSTO, geo and calendar. The first match sets
 * the type and builds captioned fields joined by "<br>". parseDisplayText repeats that order with
 * looser checks and fewer fields, then keeps only the first line. performAction takes a type code
 * with the cleaned and raw text, re-parses the raw text for the fields it needs, and starts the
 * matching intent. Other static helpers save or share images, copy or share text, and show
 * dialogs, with no state kept here.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.gms.ads.AdListener;

import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import app.prefs.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields, so every call works from its arguments, string
 * resources and the system services it looks up.
 */
public class ScanResultUtils {
    /**
     * The first branch whose test passes wins, so the order decides overlaps: a YouTube link is
     * never reported as URL, and a MECARD holding "TEL:" is a contact rather than a phone. Null,
     * and text matching no branch, stay TEXT with the input as label. The activity supplies
     * caption strings and, for geo codes, the context for the geocoder lookup. Each branch that
     * parses fields catches its own exceptions and falls back to a less processed label.
     */
    public static TaggedValue parseResult(String result, Activity activity){
        String label = result;
        int type = BarcodeType.TEXT;
        // Tested before the generic URL check, since Patterns.WEB_URL would also accept these
        // links; the label is the link unchanged.
        if(result != null && (result.contains("https://youtu.be") || result.contains("https://www.youtube.com"))){
            type = BarcodeType.YOUTUBE;
            label=result;
        }
        else if(result != null && Patterns.WEB_URL.matcher(result).matches()){
            type = BarcodeType.URL;
            if(!result.contains("https://") && !result.contains("http://")){
                label = "http://" + result;
            }
            else{
                label = result;
            }
        }
        else if(result != null && (result.contains("BEGIN:VCARD") || result.contains("begin:vcard") || result.contains("MECARD") || result.contains("mecard"))){
            // Handles two layouts: a vCard with one "KEY:value" property per line, and a MECARD
            // whose fields sit on one line separated by ';'. Each pattern captures the rest of the
            // line after its key; for MECARD the capture is then cut at the first ';'. If a MECARD
            // capture has no ';', substring gets an end index of -1 and throws, and the catch
            // below keeps the raw text as label.
            type = BarcodeType.CONTACT;
            try{
                String name="", company="", title="", tel="", cell="", fax="", url="", email="", address="", birthday="", note="";

                // Anchored with (?m)^ so only lines starting with "N:" match, not keys such as
                // "FN:" or "BEGIN:" that end in N. The last matching line wins, and a later FN:
                // line replaces it.
                Matcher matcher= Pattern.compile("(?m)^N:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcher.find()){
                    name=matcher.group(1);
                }
                Matcher matcherfn= Pattern.compile("(?m)^FN:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherfn.find()){
                    name=matcherfn.group(1);
                }
                // MECARD puts everything on one line, so the unanchored pattern is used instead.
                // The greedy (.*) eats the rest of the line, so a one-line MECARD yields a single
                // match. For "MECARD:N:Doe,Jo;TEL:5;;" the capture is "Doe,Jo;TEL:5;;", and the
                // name becomes "Doe,Jo".
                if(result.toLowerCase().contains("mecard")){
                    Matcher matcherName= Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherName.find()){
                        String nameParts=matcherName.group(1);
                        if(nameParts!=null){
                            name=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                        else{
                            name="";
                        }
                    }
                }

                // ORG, TITLE and URL keep the value from the last matching line; for MECARD only
                // the part before the first ';' is kept.
                Matcher matcherOrg= Pattern.compile("ORG:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherOrg.find()){
                    company=matcherOrg.group(1);
                    if(result.contains("MECARD") || result.contains("mecard")){
                        company=company.substring(0,company.indexOf(";"));
                    }
                }
                Matcher matcherTitle= Pattern.compile("TITLE:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherTitle.find()){
                    title=matcherTitle.group(1);
                    if(result.contains("MECARD") || result.contains("mecard")){
                        title=title.substring(0,title.indexOf(";"));
                    }
                }
                Matcher matcherUrl= Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherUrl.find()){
                    url=matcherUrl.group(1);
                    if(result.contains("MECARD") || result.contains("mecard")){
                        url=url.substring(0,url.indexOf(";"));
                    }
                }

                // Without a vCard marker the text is treated as MECARD: telephone, email and
                // address are single values cut at the first ';'. For example, "TEL:555;NOTE:x;;"
                // gives tel "555".
                if(!result.contains("BEGIN:VCARD") && !result.contains("begin:vcard")){
                    Matcher matcherTel= Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherTel.find()){
                        String nameParts=matcherTel.group(1);
                        tel=nameParts.substring(0,nameParts.indexOf(";"));
                    }
                    Matcher matcherEmail= Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherEmail.find()){
                        String nameParts=matcherEmail.group(1);
                        email=nameParts.substring(0,nameParts.indexOf(";"));
                    }
                    Matcher matcherAddress= Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherAddress.find()){
                        String nameParts=matcherAddress.group(1);
                        address=nameParts.substring(0,nameParts.indexOf(";"));
                    }
                }
                else{
                    // vCard phone lines may carry parameters, so either ':' or ';' may follow TEL.
                    // The number is the part of the capture after its first ':'. A plain "TEL:555"
                    // capture is "555" with no ':', so indexOf gives -1, the start becomes 0 and
                    // the whole "555" is kept. Lines mentioning "cell" go to cell, "fax" to fax,
                    // and the rest to tel, each followed by "\n" so several numbers stack.
                    // "TEL;TYPE=CELL:555" has capture "TYPE=CELL:555" and adds "555\n" to cell.
                    Matcher matcherTel= Pattern.compile("TEL[:;](.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherTel.find()){
                        if(!matcherTel.group(1).toLowerCase().contains("fax") && !matcherTel.group(1).toLowerCase().contains("cell")){
                            tel=tel+matcherTel.group(1).substring(matcherTel.group(1).indexOf(":")+1)+"\n";

                        }
                        if(matcherTel.group(1).toLowerCase().contains("cell")){
                            cell=cell+matcherTel.group(1).substring(matcherTel.group(1).indexOf(":")+1)+"\n";
                        }
                        if(matcherTel.group(1).toLowerCase().contains("fax")){
                            fax=fax+matcherTel.group(1).substring(matcherTel.group(1).indexOf(":")+1)+"\n";
                        }
                    }
                    // The greedy ".*" before ':' makes the value the text after the last colon on
                    // the line, skipping any parameters; each address found gets its own "\n".
                    Matcher matcherEmail= Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherEmail.find()){
                        email=email+matcherEmail.group(1)+"\n";
                    }
                    Matcher matcherAddress= Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                    while(matcherAddress.find()){
                        address=address+matcherAddress.group(1)+"\n";
                    }
                    // vCard address parts are ';'-separated, and each separator becomes ", ": a
                    // value ";;Main St;Town;;;" turns into ", , Main St, Town, , , ".
                    if(address.contains(";")){
                        address=address.replaceAll(";", ", ");
                    }
                }
                // BDAY and NOTE follow the ORG rule: last matching line, cut at the first ';' for
                // MECARD.
                Matcher matcherBirthday= Pattern.compile("BDAY:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherBirthday.find()){
                    birthday=matcherBirthday.group(1);
                    if(result.contains("MECARD") || result.contains("mecard")){
                        birthday=birthday.substring(0,birthday.indexOf(";"));
                    }
                }
                Matcher matcherNote= Pattern.compile("NOTE:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherNote.find()){
                    note=matcherNote.group(1);
                    if(result.contains("MECARD") || result.contains("mecard")){
                        note=note.substring(0,note.indexOf(";"));
                    }
                }

                // Each non-empty field gets its localized caption in italic bold; empty fields
                // stay empty so the join below drops them.
                if(!name.equals("")){
                    name="<i><b>"+activity.getText(R.string.vcard_name)+" </i></b> "+name;
                }
                if(!company.equals("")){
                    company="<i><b>"+activity.getText(R.string.vcard_company)+" </i></b> "+company;
                }
                if(!title.equals("")){
                    title="<i><b>"+activity.getText(R.string.vcard_title)+" </i></b> "+title;
                }
                if(!tel.equals("")){
                    tel="<i><b>"+activity.getText(R.string.vcard_tel)+" </i></b> "+tel;
                }
                if(!cell.equals("")){
                    cell="<i><b>"+activity.getText(R.string.vcard_cell)+" </i></b> "+cell;
                }
                if(!fax.equals("")){
                    fax="<i><b>"+activity.getText(R.string.vcard_fax)+" </i></b> "+fax;
                }
                if(!url.equals("")){
                    url="<i><b>"+activity.getText(R.string.vcard_url)+" </i></b> "+url;
                }
                if(!email.equals("")){
                    email="<i><b>"+activity.getText(R.string.vcard_email)+" </i></b> "+email;
                }
                if(!address.equals("")){
                    address="<i><b>"+activity.getText(R.string.vcard_address)+" </i></b> "+address;
                }
                if(!birthday.equals("")){
                    birthday="<i><b>"+activity.getText(R.string.vcard_birthday)+" </i></b> "+birthday;
                }
                if(!note.equals("")){
                    note="<i><b>"+activity.getText(R.string.vcard_note)+" </i></b> "+note;
                }

                // Fields are joined with "\n", and multi-value fields already hold their own "\n"
                // between values. Only the first value of such a field carries the caption: a
                // captioned tel of caption+" 1\n2\n" contributes the lines caption+" 1" and "2".
                result=name+"\n"+company+"\n"+title+
                        "\n"+tel+"\n"+cell+"\n"+fax+"\n"+url+"\n"+email+"\n"+address+"\n"+birthday+"\n"+note;
                String[] twostrings=result.split("\n");
                result="";
                // Every empty piece, whether from a blank field or a trailing "\n", is skipped.
                // Non-empty pieces are joined with "<br>", so no empty line appears in the label.
                for (String thisline : twostrings) {
                    if (result.equals("")) {
                        if (!thisline.equals("")) {
                            result = thisline;
                        }
                    } else {
                        if (!thisline.equals("")) {
                            result = result + "<br>" + thisline;
                        }
                    }
                }

                label = result;

            }
            catch (Exception e){
                // result is only overwritten after every field is parsed, so any failure during
                // parsing leaves the raw scanned text as the label.
                label = result;
            }
        }
        else if(result != null && (Patterns.PHONE.matcher(result).matches() || result.contains("tel:") || Patterns.PHONE.matcher(result).matches() || result.contains("TEL:")) && !result.contains("barcode:") && !result.contains("isbn:")){
            type = BarcodeType.PHONE;
            try{
                // Both spellings of the prefix are removed, so "tel:+1555" gives the label
                // "+1555"; only the label is returned, not the trimmed result.
                result = result.replace("tel:", "");
                label = result.replace("TEL:", "");
            }
            catch(Exception e){
                label = result;
            }
        }
        else if(result != null && (Patterns.EMAIL_ADDRESS.matcher(result).matches() || result.contains("mailto:") || result.contains("MAILTO:") || result.contains("matmsg:") || result.contains("MATMSG:"))){
            type = BarcodeType.EMAIL;
            if(!result.contains("mailto:") && !result.contains("MAILTO:")){
                if(result.contains("matmsg:") || result.contains("MATMSG:")){
                    // MATMSG keeps its fields on one line as TO, SUB and BODY entries ended by
                    // ';'. Each value is the text after its key up to the first ';'; a key with no
                    // following ';' throws, and the catch shows the text as it stood.
                    try{
                        String to="", subject="", body="";
                        Matcher matcher= Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                        while(matcher.find()){
                            String nameParts=matcher.group(1);
                            to=nameParts.substring(0,nameParts.indexOf(";"));
                            Log.d("EMAIL", to);
                        }
                        Matcher matchersub= Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                        while(matchersub.find()){
                            String nameParts=matchersub.group(1);
                            subject=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                        // Newlines become spaces before the body search, so a multi-line body is
                        // captured whole up to its ';': "BODY:Hi\nall;;" becomes "BODY:Hi all;;"
                        // and gives "Hi all". TO and SUB were already read from the unflattened
                        // text.
                        result=result.replace("\n", " ");
                        Matcher bodymatcher= Pattern.compile("body:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                        while(bodymatcher.find()){
                            String nameParts=bodymatcher.group(1);
                            body=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                        to="<i><b>"+activity.getText(R.string.vcard_email)+" </i></b> "+to;
                        subject="<i><b>"+activity.getText(R.string.email_subject)+" </i></b> "+subject;
                        body="<i><b>"+activity.getText(R.string.email_message)+" </i></b> "+body;
                        // All three captions are always shown, even for an empty subject or body.
                        result=to+"<br>"+subject+"<br>"+body;
                        label = result;
                    }
                    catch(Exception e){
                        label = result;
                    }
                }
                else{
                    label = result;
                }
            }
            else{
                try{
                    // Strips both spellings of the scheme, leaving only what followed it as the
                    // label.
                    String temp = result.replace("mailto:", "");
                    label = temp.replace("MAILTO:", "");
                }
                catch(Exception e){
                    label = result;
                }
            }
        }
        else if(result != null && result.contains("barcode:")){
            // Text tagged "barcode:" or "isbn:" gets its own type, with the tag removed wherever
            // it appears.
            type = BarcodeType.BARCODE;
            label = result.replace("barcode:", "");
        }
        else if(result != null && result.contains("isbn:")){
            type = BarcodeType.ISBN;
            label = result.replace("isbn:", "");
        }
        else if(result != null && (result.contains("WIFI:") || result.contains("wifi:"))){
            // Reads a "WIFI:S:...;T:...;P:...;;" block. Keys are unanchored and case-insensitive,
            // and the greedy capture eats the rest of the line. On one line only the first "s:",
            // "t:" and "p:" count, each cut at its ';'. "WIFI:S:home;T:WPA;P:pw;;" gives ssid
            // "home", type "WPA" and password "pw".
            type = BarcodeType.WIFI;
            try{
                String ssid="", networkType="", password="";
                Matcher matcher= Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcher.find()){
                    String nameParts=matcher.group(1);
                    ssid=nameParts.substring(0,nameParts.indexOf(";"));
                }
                Matcher matcherType= Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherType.find()){
                    String nameParts=matcherType.group(1);
                    networkType=nameParts.substring(0,nameParts.indexOf(";"));
                }
                Matcher matcherpass= Pattern.compile("p:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(matcherpass.find()){
                    String nameParts=matcherpass.group(1);
                    password=nameParts.substring(0,nameParts.indexOf(";"));
                }

                // A block with no T: entry is shown as "nopass"; the password line is always
                // added, empty when absent.
                if(networkType.equals("")){
                    networkType="nopass";
                }
                ssid="<i><b>"+activity.getText(R.string.wifi_name)+" </i></b> "+ssid;
                networkType="<i><b>"+activity.getText(R.string.wifi_security)+" </i></b> "+networkType;
                password="<i><b>"+activity.getText(R.string.wifi_password)+" </i></b> "+password;
                result=ssid+"<br>"+networkType+"<br>"+password;
                label=result;
            }
            catch(Exception e){
                // result is replaced only after all three fields parse, so a key lacking its ';'
                // leaves the raw block as label.
                label=result;
            }
        }
        else if(result != null && (result.contains("SMSTO:") || result.contains("smsto:"))){
            // After the prefix is removed, the first ':'-separated piece is the number, and the
            // rest is rejoined with ':' so colons in the message survive. "SMSTO:555:Lunch at
            // 12:30" gives number "555" and message "Lunch at 12:30". Without a second ':' the
            // label is just the number. split drops trailing empty pieces, so "SMSTO:555:" yields
            // an empty message.
            type = BarcodeType.SMS;
            String temp = result;
            try{
                String value = result.replace("SMSTO:", "");
                temp  = value.replace("smsto:", "");
                if(temp.contains(":")){
                    String number=temp.split(":")[0];
                    String message="";
                    if(temp.split(":").length>1){
                        for(int i=1;i<temp.split(":").length;i++) {
                            if (message.equals("")) {
                                message = temp.split(":")[i];
                            } else {
                                message = message + ":" + temp.split(":")[i];
                            }
                        }
                    }
                    number="<i><b>"+activity.getText(R.string.vcard_tel)+" </i></b> "+number;
                    message="<i><b>"+activity.getText(R.string.email_message)+" </i></b> "+message;
                    temp=number+"<br>"+message;
                }
                label = temp;
            }
            catch(Exception e){
                label = temp;
            }
        }
        else if(result != null && (result.contains("GEO:") || result.contains("geo:"))){
            // The text after the prefix is split on ',': the first two pieces are latitude and
            // longitude, and anything after a second comma is ignored. "geo:48.85,2.35" gives
            // "48.85" and "2.35". With no comma, index 1 throws and the catch shows the
            // prefix-stripped text.
            type = BarcodeType.GEO;
            String temp = result;
            try{
                String coordinates = result.replace("GEO:", "");
                temp = coordinates.replace("geo:", "");
                String latitude="<i><b>"+activity.getText(R.string.latitude)+" </i></b> "+temp.split(",")[0];
                String longitude="<i><b>"+activity.getText(R.string.longitude)+" </i></b> "+temp.split(",")[1];
                String address="";
                // The geocoder lookup runs inside this call; when it returns "" the address line
                // is left out and only the coordinates are shown.
                String geocodeAddress = lookupAddress(activity.getApplicationContext(), temp.split(",")[0], temp.split(",")[1]);
                if(!geocodeAddress.equals("")){
                    address="<i><b>"+activity.getText(R.string.vcard_address)+" </i></b> "+geocodeAddress+"<br>";
                }
                result=address+latitude+"<br>"+longitude;
                label = result;
            }
            catch(Exception e){
                label = temp;
            }
        }
        else if(result != null && (result.toUpperCase().contains("VCALENDAR") || result.toUpperCase().contains("VEVENT"))){
            type = BarcodeType.CALENDAR;
            try{
                String summary="", location="", description="", start="", end="";

                // Each property is read as the text after the last ':' on its line, and repeated
                // lines are concatenated with no separator.
                Matcher summarymatcher= Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(summarymatcher.find()){
                    summary=summary+summarymatcher.group(1);
                }
                Matcher locationmatcher= Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(locationmatcher.find()){
                    location=location+locationmatcher.group(1);
                }
                Matcher descriptionmatcher= Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(descriptionmatcher.find()){
                    description=description+descriptionmatcher.group(1);
                }
                Matcher startmatcher= Pattern.compile("DTSTART.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(startmatcher.find()){
                    start=start+startmatcher.group(1);
                }
                Matcher endmatcher= Pattern.compile("DTEND.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(result);
                while(endmatcher.find()){
                    end=end+endmatcher.group(1);
                }

                if(!summary.equals("")){
                    summary="<i><b>"+activity.getText(R.string.event_title)+" </i></b> "+summary+"<br>";
                }
                if(!location.equals("")){
                    location="<i><b>"+activity.getText(R.string.event_location)+" </i></b> "+location+"<br>";
                }
                if(!description.equals("")){
                    description="<i><b>"+activity.getText(R.string.event_description)+" </i></b> "+description+"<br>";
                }
                // Two date-time forms are reformatted: 16 characters with 'T' and a trailing 'Z',
                // or 15 characters with 'T' and no zone. Both are parsed as GMT and shown in the
                // device zone as "dd MMM, yyyy HH:mm". Any other value, such as a date-only one or
                // several concatenated lines, is shown unchanged. A parse failure is also shown
                // unchanged.
                if(!start.equals("")){
                    try{
                        SimpleDateFormat dateFormat=new SimpleDateFormat("dd MMM, yyyy HH:mm");
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date date;
                        if(start.contains("T") && start.contains("Z") && start.trim().length()==16){
                            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                            date=dateFormatGmt.parse(start);
                            start=dateFormat.format(date);
                        }
                        else if(start.contains("T") && start.trim().length()==15){
                            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                            date=dateFormatGmt.parse(start);
                            start=dateFormat.format(date);
                        }
                    }
                    catch(Exception e){
                    }
                    start="<i><b>"+activity.getText(R.string.event_start)+" </i></b> "+start+"<br>";
                }
                // Same conversion as for the start; the end line gets no trailing "<br>" because
                // it is placed last.
                if(!end.equals("")){
                    try{
                        SimpleDateFormat dateFormat=new SimpleDateFormat("dd MMM, yyyy HH:mm");
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date date;

                        if(end.contains("T") && end.contains("Z") && end.trim().length()==16){
                            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                            date=dateFormatGmt.parse(end);
                            end=dateFormat.format(date);
                        }
                        else if(end.contains("T") && end.trim().length()==15){
                            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                            date=dateFormatGmt.parse(end);
                            end=dateFormat.format(date);
                        }
                    }
                    catch(Exception e){
                    }
                    end="<i><b>"+activity.getText(R.string.event_end)+" </i></b> "+end;
                }
                // Order is title, location, description, start, end; each part present before the
                // end already ends in "<br>".
                result=summary+location+description+start+end;
                result=result.replaceAll("\n", "");
                label = result;
            }
            catch (Exception e){
                label = result;
            }
        }
        // type stays TEXT and label stays the input when no branch applies.
        return new TaggedValue(type, label);
    }


    /**
     * Asks the platform geocoder for up to five addresses and returns the first line of the first
     * one. A null list gives "". An empty list, unparseable coordinates or an unavailable service
     * throw; the exception is printed and "" is returned.
     */
    private static String lookupAddress(Context context, String latitude, String longitude) {
        String returnedAddress="";
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 5);
            if (addresses == null) return "";
            Address returnedAddressLine = addresses.get(0);
            returnedAddress=returnedAddressLine.getAddressLine(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnedAddress;
    }

    /**
     * The dialog can't be dismissed by back or by an outside touch. "Yes" opens location settings
     * with request code 127, so the outcome returns to this activity's onActivityResult; if that
     * fails, an error toast shows. "No" shows an info toast and cancels.
     */
    public static void promptEnableGps(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.gps_message_title))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        try{
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 127);
                        }
                        catch(Exception e){
                            Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        Toast.makeText(activity.getApplicationContext(), R.string.inform_gps, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes the bitmap as PNG to images/shared_image.png in the cache directory, replacing any
     * earlier copy, then shares it through a FileProvider content URI. The authority is the
     * package name plus ".fileprovider" and must match a provider declared for the app; otherwise
     * getUriForFile throws and the error toast shows. PNG is lossless, so the quality value 90 has
     * no effect.
     */
    public static void shareImage(Activity activity, Bitmap bitmap){
        final Context appContext = activity.getApplicationContext();
        try {
            File cachePath = new File(activity.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/shared_image.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.flush();
            stream.close();
            String authority = activity.getPackageName()+".fileprovider";

            // Rebuilds the same path written above; directory and file name must stay in step with
            // the ones used for the stream.
            File imagePath = new File(activity.getCacheDir(), "images");
            File newFile = new File(imagePath, "shared_image.png");
            Uri uri= FileProvider.getUriForFile(activity.getApplicationContext(), authority, newFile);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // Installs a VM policy built with no checks, for the whole process, before the share
            // starts.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser lets the user pick the receiving app; the content URI travels as
            // EXTRA_STREAM under an image MIME type.
            activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
            // When showInterstitial() returns true, a listener is attached so that closing the ad
            // calls loadInterstitial for this activity.
            if(AdManager.getInstance(appContext).showInterstitial()){
                AdManager.getInstance(appContext).getInterstitialAd().setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        AdManager.getInstance(appContext).loadInterstitial(activity);
                    }
                });
            }
        }
        catch (Exception e){
            Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any failure to start a viewer for the URL, including a missing browser, ends in the
     * no-browser toast.
     */
    private static void openBrowser(Activity activity, String url) {
        try{
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(Exception e){
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works in two steps on KitKat and later. Called with a null stream, it only opens the system
     * create-document picker for a PNG named filename, under request code 123, and writes nothing.
     * With a stream, or on older versions, a BitmapSaveTask gets the name, bitmap and stream, and
     * its callback reports the outcome in a toast.
     */
    public static void saveBitmap(final Activity activity, String filename, Bitmap bitmap, OutputStream outputStream){
        final Context appContext = activity.getApplicationContext();
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (outputStream == null)) {
                Intent fileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType("image/png");
                fileIntent.putExtra(Intent.EXTRA_TITLE, filename);
                activity.startActivityForResult(fileIntent, 123);
            }
            else{
                BitmapSaveTask task = new BitmapSaveTask(filename, bitmap, outputStream);
                task.setCallback(new BitmapSaveTask.ResultCallback(){
                    @Override
                    public void onResult(String result){
                        String toastMessage;
                        // A null result means nothing was written. KitKat and later report plain
                        // success. Older versions hand the returned path to MediaScanner, ignoring
                        // any failure, and report the save location.
                        if (result == null){
                            toastMessage = activity.getString(R.string.error_unexpected);
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            toastMessage = activity.getString(R.string.saved_successfully);
                        }
                        else{
                            try {
                                new MediaScanner(activity.getApplicationContext(), result);
                            }
                            catch (Exception mse) {}
                            toastMessage = activity.getString(R.string.saved_to) + "'" + activity.getString(R.string.save_to_path);
                        }
                        showToast(appContext, toastMessage);
                    }
                });
                // The ad listener is attached before the task starts, and its close handler calls
                // loadInterstitial for this activity.
                if(AdManager.getInstance(appContext).showInterstitial()){
                    AdManager.getInstance(appContext).getInterstitialAd().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            AdManager.getInstance(appContext).loadInterstitial(activity);
                        }
                    });
                }
                task.execute();
            }
        }
        catch (Exception e){
            Toast.makeText(appContext, appContext.getResources().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Dispatches on type, then on action; combinations not listed do nothing. result is used as
     * given for URL, YouTube, phone, barcode, ISBN and text. rawResult is re-parsed for SMS,
     * email, geo, Wi-Fi, contact and calendar. The Wi-Fi branch runs for WIFI_CONNECT, a type
     * neither parser here returns.
     */
    public static void performAction(Activity activity, String result, String rawResult, int type, int action){
        // URL, YouTube and text ignore action and open or search the value directly.
        if(type == BarcodeType.URL || type == BarcodeType.YOUTUBE){
            openBrowser(activity, result);
        }
        else if (type == BarcodeType.PHONE) {
            if(action == BarcodeType.ACTION_CALL){
                try{
                    // ACTION_DIAL only fills in the dialer, so no call is placed and no call
                    // permission is needed.
                    Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", result, null));
                    activity.startActivity(intentCall);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_ADD_CONTACT){
                try{
                    // Opens the contact insert screen with the number and an empty name; request
                    // code 100 routes the outcome to onActivityResult.
                    Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                    contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, result);
                    activity.startActivityForResult(contactIntent, 100);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_SEND_SMS){
                try {
                    Intent intentSms = new Intent(Intent.ACTION_VIEW);
                    // An "sms:" URI with an empty body opens a messaging app addressed to the
                    // number.
                    intentSms.setData(Uri.parse("sms:" + result));
                    intentSms.putExtra("sms_body", "");
                    activity.startActivity(intentSms);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(type == BarcodeType.SMS){
            if(action == BarcodeType.ACTION_ADD_CONTACT){
                try{
                    // Only the number is needed, so the text before the first ':' after the prefix
                    // is kept: "SMSTO:555:hi" gives "555".
                    String temp  = rawResult.replace("SMSTO:", "");
                    String smsNumber = temp.replace("smsto:", "");
                    if(smsNumber.contains(":")){
                        String [] temparray=smsNumber.split(":", -1);
                        smsNumber=temparray[0];
                    }
                    Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                    contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, smsNumber);
                    activity.startActivityForResult(contactIntent, 100);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_SEND_SMS){
                // Splits the same way as parseResult, rejoining the pieces after the number with
                // ':' so the body keeps its colons.
                try{
                    String temp  = rawResult.replace("SMSTO:", "");
                    String smsNumber = temp.replace("smsto:", "");
                    String smsMessage="";
                    if(smsNumber.contains(":")){
                        String [] temparray=smsNumber.split(":");
                        smsNumber=temparray[0];
                        if(temparray.length>1){
                            for(int i=1;i<temparray.length;i++) {
                                if (smsMessage.equals("")) {
                                    smsMessage = temparray[i];
                                } else {
                                    smsMessage = smsMessage + ":" + temparray[i];
                                }
                            }
                        }
                    }
                    Intent intentSms = new Intent(Intent.ACTION_VIEW);
                    intentSms.setData(Uri.parse("sms:" + smsNumber));
                    intentSms.putExtra("sms_body", smsMessage);
                    activity.startActivity(intentSms);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(type == BarcodeType.EMAIL){
            if(action == BarcodeType.ACTION_SEND_EMAIL){
                // A mailto: text passes everything after the scheme as the single recipient. A
                // plain address with neither marker matches no branch, and nothing happens.
                if(rawResult.contains("mailto:") || rawResult.contains("MAILTO:")) {
                    try {
                        String email = rawResult.replace("mailto:", "").replace("MAILTO:", "");
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        Intent choose = Intent.createChooser(emailIntent, "Send Email");
                        activity.startActivity(choose);
                    }
                    catch(ActivityNotFoundException ex){
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e){
                        Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                }
                else if(rawResult.contains("matmsg:") || rawResult.contains("MATMSG:")) {
                    try {
                        String to="", subject="", body="";
                        Matcher matcher= Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcher.find()){
                            String nameParts=matcher.group(1);
                            to=nameParts.substring(0,nameParts.indexOf(";"));
                            Log.d("EMAIL", to);
                        }
                        Matcher matchersub= Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matchersub.find()){
                            String nameParts=matchersub.group(1);
                            subject=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                        rawResult=rawResult.replace("\n", " ");
                        Matcher bodymatcher= Pattern.compile("body:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(bodymatcher.find()){
                            String nameParts=bodymatcher.group(1);
                            body=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        Intent choose = Intent.createChooser(emailIntent, "Send Email");
                        activity.startActivity(choose);
                    }
                    catch(ActivityNotFoundException ex){
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e){
                        Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        else if(type == BarcodeType.BARCODE){
            // Barcodes offer a plain web search or a shopping search of the cleaned value; ISBNs
            // offer a web search or a book lookup.
            if(action == BarcodeType.ACTION_SEARCH){
                searchWeb(activity, result);
            }
            else if(action == BarcodeType.ACTION_SHOP){
                searchShopping(activity, result);
            }
        }
        else if(type == BarcodeType.ISBN){
            if(action == BarcodeType.ACTION_SEARCH){
                searchWeb(activity, result);
            }
            else if (action == BarcodeType.ACTION_ISBN_SEARCH){
                searchIsbn(activity, result);
            }
        }
        else if(type == BarcodeType.TEXT){
            searchWeb(activity, result);
        }
        else if(type == BarcodeType.GEO){
            // The raw text is lower-cased so either prefix spelling is removed, then the first two
            // comma pieces are parsed as floats. "GEO:48.85,2.35" yields
            // "geo:48.85,2.35?q=48.85,2.35". Float formatting can change the digits: "48.850"
            // becomes "48.85".
            if(action == BarcodeType.ACTION_MAP){
                try {
                    String temp = rawResult.toLowerCase();
                    if(rawResult.toLowerCase().contains("geo:")){
                        temp=rawResult.toLowerCase().replace("geo:","");
                    }
                    float latitude = Float.parseFloat(temp.split(",")[0]);
                    float longitude = Float.parseFloat(temp.split(",")[1]);
                    String uri = "geo:" +latitude + "," +longitude +"?q=" + latitude + ","+ longitude;
                    Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // setClassName targets the Maps app directly, so without that app
                    // startActivity throws and the no-map-app toast shows. A number that won't
                    // parse shows the same toast.
                    intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    activity.startActivity(intentMap);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_DIRECTIONS) {
                try {
                    String temp = rawResult.toLowerCase();
                    if(rawResult.toLowerCase().contains("geo:")){
                        temp=rawResult.toLowerCase().replace("geo:","");
                    }
                    float latitude = Float.parseFloat(temp.split(",")[0]);
                    float longitude = Float.parseFloat(temp.split(",")[1]);
                    // daddr carries the coordinates as the destination; the same explicit Maps
                    // target and fallback toast apply.
                    String uri = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;
                    Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    activity.startActivity(intentMap);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(),R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(type == BarcodeType.WIFI_CONNECT){
            // Re-parses the Wi-Fi block as parseResult does; a key lacking its ';' throws and
            // shows the generic error.
            try{
                String ssid="", networkType="", password="";
                Matcher matcher= Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                while(matcher.find()){
                    String nameParts=matcher.group(1);
                    ssid=nameParts.substring(0,nameParts.indexOf(";"));
                }
                Matcher matcherType= Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                while(matcherType.find()){
                    String nameParts=matcherType.group(1);
                    networkType=nameParts.substring(0,nameParts.indexOf(";"));
                }
                Matcher matcherpass= Pattern.compile("p:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                while(matcherpass.find()){
                    String nameParts=matcherpass.group(1);
                    password=nameParts.substring(0,nameParts.indexOf(";"));
                }

                if(networkType.equals("")){
                    networkType="nopass";
                }
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration takes a text SSID, WEP key or passphrase wrapped in double
                // quotes, so each value is quoted.
                wifiConfig.SSID = "\"" + ssid + "\"";
                // Type names are compared case-sensitively, so only exactly 'WEP', 'WPA' or
                // 'nopass' select a configuration. Any other value shows the Wi-Fi error toast and
                // adds no network.
                if(networkType.equals("WEP")){
                    // The WEP key goes in slot 0 as the transmit key, with no key management and
                    // the 40-bit WEP group cipher allowed.
                    wifiConfig.wepKeys[0] = "\"" + password + "\"";
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                }
                else if(networkType.equals("WPA")){
                    wifiConfig.preSharedKey = "\"" + password + "\"";
                }
                else if(networkType.equals("nopass")){
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                else{
                    Toast.makeText(activity.getApplicationContext(), R.string.error_wifi, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Adds the network and turns Wi-Fi on, then looks the network up in the configured
                // list by the same quoted SSID. The first match is enabled with disableOthers set,
                // and the radio reconnects. If no entry matches, nothing more happens and no toast
                // shows. A null list throws into the generic error toast.
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.addNetwork(wifiConfig);

                ((WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

                for(WifiConfiguration i : list) {
                    if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();
                        Toast.makeText(activity.getApplicationContext(), R.string.conecting, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
            catch(Exception e){
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        }
        else if(type == BarcodeType.CONTACT){
            // Contact actions re-read the raw vCard or MECARD; any exception not caught inside an
            // action shows the generic error.
            try{
                if(action == BarcodeType.ACTION_CALL){
                    String number="";
                    // For a vCard the number is the text after the last ':' on the last TEL line;
                    // for MECARD the single TEL capture is cut at its first ';'.
                    if(rawResult.contains("BEGIN:VCARD") || rawResult.contains("begin:vcard")){
                        Matcher matcherTel= Pattern.compile("TEL.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcherTel.find()){
                            number=matcherTel.group(1);
                        }
                    }
                    else{
                        Matcher matcherTel= Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcherTel.find()){
                            number=matcherTel.group(1);
                            if(rawResult.contains("MECARD") || rawResult.contains("mecard")){
                                number=number.substring(0,number.indexOf(";"));
                            }

                        }
                    }
                    Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                    activity.startActivity(intentCall);
                }
                else if(action == BarcodeType.ACTION_ADD_CONTACT){
                    String name = "";
                    // The unanchored "N:" also matches keys ending in N, such as FN and BEGIN, and
                    // the last matching line wins. In a vCard the name is whichever of N or FN
                    // comes last, with any ';' kept; MECARD cuts at the first ';'.
                    Matcher matcherName = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                    while (matcherName.find()) {
                        name = matcherName.group(1);
                        if(rawResult.contains("MECARD") || rawResult.contains("mecard")){
                            name=name.substring(0,name.indexOf(";"));
                        }
                    }

                    String number = "";
                    if(rawResult.contains("BEGIN:VCARD") || rawResult.contains("begin:vcard")){
                        Matcher matcherTel= Pattern.compile("TEL.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcherTel.find()){
                            number=matcherTel.group(1);
                        }
                    }
                    else{
                        Matcher matcherTel= Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcherTel.find()){
                            String nameParts=matcherTel.group(1);
                            number=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                    }
                    Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    activity.startActivityForResult(contactIntent, 100);
                }
                else if(action == BarcodeType.ACTION_OPEN_URL){
                    String url="";
                    Matcher matcherUrl= Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                    while(matcherUrl.find()){
                        url=matcherUrl.group(1);
                        if(rawResult.contains("MECARD") || rawResult.contains("mecard")){
                            url=url.substring(0,url.indexOf(";"));
                        }
                    }
                    if(!url.contains("http://") && !url.contains("https://")) {
                        url = "https://" +  url;
                        openBrowser(activity, url);
                    }
                    else{
                        openBrowser(activity, url);
                    }
                }
                else if(action == BarcodeType.ACTION_SEND_EMAIL){
                    String email="";
                    // A vCard uses the text after the last ':' of the last EMAIL line; MECARD cuts
                    // the single capture at ';'. The result is passed as the only recipient
                    // through a chooser.
                    if(rawResult.contains("BEGIN:VCARD") || rawResult.contains("begin:vcard")){
                        Matcher matcherEmail= Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcherEmail.find()){
                            email=matcherEmail.group(1);
                        }
                    }
                    else{
                        Matcher matcherEmail= Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while(matcherEmail.find()){
                            String nameParts=matcherEmail.group(1);
                            email=nameParts.substring(0,nameParts.indexOf(";"));
                        }
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    Intent choose = Intent.createChooser(emailIntent, "Send Email");
                    activity.startActivity(choose);
                }
                else if(action == BarcodeType.ACTION_MAP){
                    try{
                        String address="";
                        // A vCard's ADR values are joined, split on ';' and put on separate lines,
                        // which become spaces in the query. ";;Main St;Town" turns into "  Main St
                        // Town  " with two spaces on each side. MECARD takes the part before the
                        // first ';'.
                        if(rawResult.contains("BEGIN:VCARD") || rawResult.contains("begin:vcard")){
                            Matcher matcherAddress= Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                            while(matcherAddress.find()){
                                address=address+matcherAddress.group(1)+"\n";
                            }
                            if(address.contains(";")){
                                String[] temp=address.split(";");
                                address="";
                                for (String temp1 : temp) {
                                    address = address + temp1 + "\n";
                                }
                            }
                        }
                        else{
                            Matcher matcherAddress= Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                            while(matcherAddress.find()){
                                String nameParts=matcherAddress.group(1);
                                address=nameParts.substring(0,nameParts.indexOf(";"));
                            }
                        }

                        String uri="http://maps.google.co.in/maps?q="+address.replace("\n", " ");
                        Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        // Same explicit Maps target as the geo actions, with the no-map-app toast
                        // when it is missing.
                        intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        activity.startActivity(intentMap);
                    }
                    catch(Exception e){
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch(Exception e){
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        }
        else if(type == BarcodeType.CALENDAR){
            // Calendar fields are read once, the same way as in parseResult, before the action is
            // chosen; repeated lines concatenate.
            String summary="", location="", description="", start="", end="";
            Matcher summarymatcher= Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
            while(summarymatcher.find()){
                summary=summary+summarymatcher.group(1);
            }
            Matcher locationmatcher= Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
            while(locationmatcher.find()){
                location=location+locationmatcher.group(1);
            }
            Matcher descriptionmatcher= Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
            while(descriptionmatcher.find()){
                description=description+descriptionmatcher.group(1);
            }
            Matcher startmatcher= Pattern.compile("DTSTART.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
            while(startmatcher.find()){
                start=start+startmatcher.group(1);
            }
            Matcher endmatcher= Pattern.compile("DTEND.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
            while(endmatcher.find()){
                end=end+endmatcher.group(1);
            }

            if(action == BarcodeType.ACTION_ADD_EVENT){
                try {
                    // The raw DTSTART and DTEND strings are handed over; date conversion and its
                    // fallback toast happen in addCalendarEvent.
                    addCalendarEvent(activity, summary, description, location, start, end);
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_SEARCH){
                try{
                    // Only the title is searched; with no SUMMARY, nothing happens.
                    if(!summary.equals("")){
                        searchWeb(activity, summary);
                    }
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_MAP){
                try{
                    if(!location.equals("")){
                        // The location text becomes the Maps query, with any newlines turned into
                        // spaces.
                        String uri="http://maps.google.co.in/maps?q="+location.replace("\n", " ");
                        Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        activity.startActivity(intentMap);
                    }
                    else{
                        // With no location there is nothing to show, so it returns without a
                        // toast.
                        return;
                    }
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            }
            else if(action == BarcodeType.ACTION_DIRECTIONS){
                try{
                    if(!location.equals("")){
                        // Directions use the location as destination, with the same Maps target
                        // and fallback as the map action.
                        String uri="http://maps.google.com/maps?daddr="+location.replace("\n", " ");
                        Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        activity.startActivity(intentMap);
                    }
                    else{
                        return;
                    }
                }
                catch(Exception e){
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Parses start and end in the two forms parseResult reformats, both as GMT. Then opens an
     * event edit screen prefilled with title, description, location and times.
     */
    private static void addCalendarEvent(Activity activity, String summary, String description, String location, String start, String end){
        Date startDate = null, endDate = null;
        try {
            SimpleDateFormat sdf;
            if(start.contains("T") && start.contains("Z") && start.trim().length()==16){
                sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                startDate = sdf.parse(start);
            }
            else if(start.contains("T") && start.trim().length()==15){
                sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                startDate = sdf.parse(start);
            }
            if(end.contains("T") && end.contains("Z") && end.trim().length()==16){
                sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                endDate = sdf.parse(end);
            }
            else if(end.contains("T") && end.trim().length()==15){
                sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                endDate = sdf.parse(end);
            }
        }
        catch(Exception e){}

        try{
            Intent intent = new Intent(Intent.ACTION_EDIT);
            // ACTION_EDIT with the calendar event item type selects a calendar app's event screen,
            // and ALL_DAY false keeps the given times.
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.Events.TITLE, summary);
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
            intent.putExtra(CalendarContract.Events.ALL_DAY, false);
            activity.startActivity(intent);
        }
        catch(Exception e){
            Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the value on the clipboard as plain text labelled "label" and confirms with a toast. A
     * NullPointerException, for example from a missing clipboard service, shows the error toast
     * instead.
     */
    public static void copyToClipboard(Context context, String value){
        try{
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", value);
            clipboard.setPrimaryClip(clip);
            String toastMessage = context.getResources().getString(R.string.copied);
            showToast(context, toastMessage);
        }
        catch(NullPointerException e){
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Short toast helper; callers pass text already resolved from resources.
     */
    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the text with ACTION_SEND and no chooser wrapper; a failure, such as no app for
     * text/plain, is only printed.
     */
    public static void shareText(Activity activity, String value) {
        try {
            Intent intentSend = new Intent();
            intentSend.setAction(Intent.ACTION_SEND);
            intentSend.putExtra(Intent.EXTRA_TEXT, value);
            intentSend.setType("text/plain");
            activity.startActivity(intentSend);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds a one-line preview. Checks run in the same order as parseResult, but most test
     * lower-cased text, so mixed-case prefixes such as "Tel:" pass the type tests here. Contacts
     * show only name, company and title; MATMSG only recipient and subject; Wi-Fi only name and
     * security; calendar only title and description. Any exception keeps whatever displayText
     * held, starting from the raw text. Null input gives "" with type TEXT.
     */
    public static TaggedValue parseDisplayText(String rawResult, Activity activity){
        int type = BarcodeType.TEXT;
        String displayText = "";
        if (rawResult != null) {
            displayText = rawResult;
            try {
                if (rawResult.contains("https://youtu.be") || rawResult.contains("https://www.youtube.com")) {
                    type = BarcodeType.YOUTUBE;
                   displayText = rawResult;
                } else if (Patterns.WEB_URL.matcher(rawResult).matches()) {
                    type = BarcodeType.URL;
                    if (!rawResult.contains("https://") && !rawResult.contains("http://")) {
                        displayText = "http://" + rawResult;
                    } else {
                       displayText = rawResult;
                    }
                } else {
                    // Case-folded test, so mixed-case markers such as "Begin:VCard" count as a
                    // contact here.
                    if (rawResult.toLowerCase().contains("begin:vcard") || rawResult.toLowerCase().contains("mecard")) {
                        type = BarcodeType.CONTACT;
                        String name = "", company = "", title = "";

                        // Name lookup matches parseResult: anchored N:, then FN: overriding it,
                        // then the first-';' cut for MECARD.
                        Matcher matcher = Pattern.compile("(?m)^N:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (matcher.find()) {
                            name = matcher.group(1);
                        }
                        Matcher matcherfn = Pattern.compile("(?m)^FN:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (matcherfn.find()) {
                            name = matcherfn.group(1);
                        }
                        if (rawResult.toLowerCase().contains("mecard")) {
                            Matcher matcherName = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                            while (matcherName.find()) {
                                String nameParts = matcherName.group(1);
                                if (nameParts != null) {
                                    name = nameParts.substring(0, nameParts.indexOf(";"));
                                } else {
                                    name = "";
                                }
                            }
                        }

                        Matcher matcherOrg = Pattern.compile("ORG:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (matcherOrg.find()) {
                            company = matcherOrg.group(1);
                            if (rawResult.toLowerCase().contains("mecard")) {
                                company = company.substring(0, company.indexOf(";"));
                            }
                        }
                        Matcher matcherTitle = Pattern.compile("TITLE:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (matcherTitle.find()) {
                            title = matcherTitle.group(1);
                            if (rawResult.toLowerCase().contains("mecard")) {
                                title = title.substring(0, title.indexOf(";"));
                            }
                        }

                        if (name == null) {
                            name = "";
                        }
                        if (company == null) {
                            company = "";
                        }
                        if (title == null) {
                            title = "";
                        }

                        // A contact with no name, company or title falls back to the full
                        // parseResult label, of which only the first line survives below.
                        if (name.equals("") && company.equals("") && title.equals("")) {
                            displayText = parseResult(rawResult, activity).getLabel();
                        } else {
                            if (!name.equals("")) {
                                name = "<i><b>" + activity.getText(R.string.vcard_name) + " </i></b> " + name;
                            }
                            if (!company.equals("")) {
                                company = "<i><b>" + activity.getText(R.string.vcard_company) + " </i></b> " + company;
                            }
                            if (!title.equals("")) {
                                title = "<i><b>" + activity.getText(R.string.vcard_title) + " </i></b> " + title;
                            }

                            // Same non-empty-line join as parseResult, giving at most the name,
                            // company and title joined by "<br>".
                            displayText = name + "\n" + company + "\n" + title + "\n";
                            String[] twostrings = displayText.split("\n");
                            displayText = "";
                            for (String thisline : twostrings) {
                                if (displayText.equals("")) {
                                    if (!thisline.equals("")) {
                                        displayText = thisline;
                                    }
                                } else {
                                    if (!thisline.equals("")) {
                                        displayText = displayText + "<br>" + thisline;
                                    }
                                }
                            }
                        }
                    } else if ((Patterns.PHONE.matcher(rawResult).matches() || rawResult.toLowerCase().contains("tel:") || Patterns.PHONE.matcher(rawResult).matches() || rawResult.contains("TEL:")) && !rawResult.contains("barcode:") && !rawResult.contains("isbn:")) {
                        type = BarcodeType.PHONE;
                        displayText = rawResult.replace("tel:", "").replace("TEL:", "");
                    } else if ((Patterns.EMAIL_ADDRESS.matcher(rawResult).matches() || rawResult.toLowerCase().contains("mailto:") || rawResult.toLowerCase().contains("matmsg:"))) {
                        type = BarcodeType.EMAIL;
                        // Neither mailto: nor matmsg: means a bare address, which keeps the raw
                        // text set above.
                        if (!rawResult.toLowerCase().contains("mailto:")) {
                            if (rawResult.toLowerCase().contains("matmsg:")) {
                                String to = "", subject = "";
                                Matcher matcher = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                                while (matcher.find()) {
                                    String nameParts = matcher.group(1);
                                    to = nameParts.substring(0, nameParts.indexOf(";"));
                                    Log.d("EMAIL", to);
                                }
                                Matcher matchersub = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                                while (matchersub.find()) {
                                    String nameParts = matchersub.group(1);
                                    subject = nameParts.substring(0, nameParts.indexOf(";"));
                                }
                                displayText = rawResult.replace("\n", " ");
                                to = "<i><b>" + activity.getText(R.string.vcard_email) + " </i></b> " + to;
                                subject = "<i><b>" + activity.getText(R.string.email_subject) + " </i></b> " + subject;
                                // Recipient and subject are always captioned, even when empty; the
                                // body is not read here.
                                displayText = to + "<br>" + subject + "<br>";
                            }
                        } else {
                            displayText = rawResult.replace("mailto:", "").replace("MAILTO:", "");
                        }
                    } else if (rawResult.contains("barcode:")) {
                        type = BarcodeType.BARCODE;
                       displayText = rawResult.replace("barcode:", "");
                    } else if (rawResult.contains("isbn:")) {
                        type = BarcodeType.ISBN;
                        displayText = rawResult.replace("isbn:", "");
                    } else if ((rawResult.toLowerCase().contains("wifi:"))) {
                        type = BarcodeType.WIFI;
                        String ssid = "", networkType = "";
                        // Same Wi-Fi parsing as parseResult, but the password is never read, so it
                        // stays out of the preview.
                        Matcher matcher = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (matcher.find()) {
                            String nameParts = matcher.group(1);
                            ssid = nameParts.substring(0, nameParts.indexOf(";"));
                        }
                        Matcher matcherType = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (matcherType.find()) {
                            String nameParts = matcherType.group(1);
                            networkType = nameParts.substring(0, nameParts.indexOf(";"));
                        }

                        if (networkType.equals("")) {
                            networkType = "nopass";
                        }
                        ssid = "<i><b>" + activity.getText(R.string.wifi_name) + " </i></b> " + ssid;
                        networkType = "<i><b>" + activity.getText(R.string.wifi_security) + " </i></b> " + networkType;
                        displayText = ssid + "<br>" + networkType;
                    } else if (rawResult.toLowerCase().contains("smsto:")) {
                        type = BarcodeType.SMS;
                        String temp = rawResult.replace("SMSTO:", "");
                        displayText = temp.replace("smsto:", "");
                        // Same number and message split as parseResult, with colons in the message
                        // rejoined.
                        if (displayText.contains(":")) {
                            String number = displayText.split(":")[0];
                            String message = "";
                            if (displayText.split(":").length > 1) {
                                for (int i = 1; i < displayText.split(":").length; i++) {
                                    if (message.equals("")) {
                                        message = displayText.split(":")[i];
                                    } else {
                                        message = message + ":" + displayText.split(":")[i];
                                    }
                                }
                            }
                            number = "<i><b>" + activity.getText(R.string.vcard_tel) + " </i></b> " + number;
                            message = "<i><b>" + activity.getText(R.string.email_message) + " </i></b> " + message;
                            displayText = number + "<br>" + message;
                        }
                    } else if (rawResult.contains("GEO:") || rawResult.contains("geo:")) {
                        type = BarcodeType.GEO;
                        String coordinates = rawResult.replace("GEO:", "");
                        displayText = coordinates.replace("geo:", "");
                        String temp = displayText;
                        String latitude = "<i><b>" + activity.getText(R.string.latitude) + " </i></b> " + temp.split(",")[0];
                        String longitude = "<i><b>" + activity.getText(R.string.longitude) + " </i></b> " + temp.split(",")[1];
                        String address = "";
                        // The geocoder runs here too, so the preview's first line is the address
                        // when one is found, otherwise the latitude.
                        String geocodeAddress = lookupAddress(activity.getApplicationContext(), temp.split(",")[0], temp.split(",")[1]);
                        if (!geocodeAddress.equals("")) {
                            address = "<i><b>" + activity.getText(R.string.vcard_address) + " </i></b> " + geocodeAddress + "<br>";
                        }
                        displayText = address + latitude + "<br>" + longitude;
                    } else if ((rawResult.toUpperCase().contains("VCALENDAR") || rawResult.toUpperCase().contains("VEVENT"))) {
                        type = BarcodeType.CALENDAR;
                        String summary = "", description = "";

                        Matcher summarymatcher = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (summarymatcher.find()) {
                            summary = summary + summarymatcher.group(1);
                        }
                        Matcher descriptionmatcher = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(rawResult);
                        while (descriptionmatcher.find()) {
                            description = description + descriptionmatcher.group(1);
                        }

                        if (!summary.equals("")) {
                            summary = "<i><b>" + activity.getText(R.string.event_title) + " </i></b> " + summary + "<br>";
                        }
                        if (!description.equals("")) {
                            description = "<i><b>" + activity.getText(R.string.event_description) + " </i></b> " + description + "<br>";
                        }

                        displayText = summary + description;
                        // Only title and description are used; location and dates are left to the
                        // full label.
                        displayText = displayText.replaceAll("\n", "");
                    }
                }

            }
            catch (Exception e) {
            }
        }

        // Turns every "<br>" into a line break and keeps the text before the first one. A label
        // "A<br>B" yields "A", and multi-line raw text keeps its first line. Empty text splits to
        // a single empty piece, so "" is returned.
        try{
            displayText = displayText.replaceAll("<br>", "\n");
            displayText = displayText.split("\n")[0];
        }
        catch(Exception e){
        }
        return new TaggedValue(type, displayText);
    }

    /**
     * Opens the store listing of a fixed package id in any app that handles the http URL; failure
     * is only printed.
     */
    public static void openAppStorePage(Activity activity) {
        try{
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galtevik.barcode.scanner.reader.generator.pro")));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the store page above, but for this app's own package name.
     */
    public static void openOwnStorePage(Activity activity) {
        try{
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ activity.getPackageName())));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The URL-encoded query is appended right after "vid=isbn" in a Google Books link. If no app
     * opens it, a generic web search intent with the raw query is tried. The no-browser toast
     * shows only when that fails too.
     */
    private static void searchIsbn(Activity activity, String query){
        try {
            String url = "https://books.google.co.in/books?vid=isbn" + URLEncoder.encode(query, "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
        catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                activity.startActivity(intent);
            }
            catch (Exception e2) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The encoded query goes after "#q=" in a Google search URL, so spaces become '+' and "a b"
     * gives "#q=a+b". The fallback chain matches searchIsbn.
     */
    private static void searchWeb(Activity activity, String query){
        try {
            String url = "http://www.google.com/#q=" + URLEncoder.encode(query, "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
        catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                activity.startActivity(intent);
            }
            catch (Exception e2) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * show() runs before setContentView because an AlertDialog-based dialog installs its own
     * layout while being created, replacing any layout set earlier. The window background is made
     * transparent so only the custom layout is seen, and back cannot cancel it, so the caller must
     * dismiss the returned dialog. Errors are swallowed, and the dialog is returned even if setup
     * stopped partway.
     */
    public static ProgressDialog createProgressDialog(Activity activity){
        ProgressDialog dialog = new ProgressDialog(activity);
        try{
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.setContentView(R.layout.dialog_progress);
        }
        catch (Exception e){
        }
        return dialog;
    }

    /**
     * Same as searchWeb, with "&tbm=shop" added after the encoded query and the same fallback
     * chain.
     */
    private static void searchShopping(Activity activity, String query){
        try {
            String url = "http://www.google.com/#q=" + URLEncoder.encode(query, "UTF-8") + "&tbm=shop";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
        catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                activity.startActivity(intent);
            }
            catch (Exception e2) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares a text made of the share caption, the app name and this package's store link through
     * shareText.
     */
    public static void shareApp(Activity activity){
        shareText(activity, activity.getResources().getString(R.string.share) + " " + activity.getResources().getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
    }

    /**
     * Shows a rating dialog built around the RatingBar in dialog_rate. Yes and No both store 1
     * under "rate_dialog_value" in PrefsStore; Maybe stores nothing. No and Maybe finish the
     * activity, while Yes leaves it open.
     */
    public static void showRateDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.rate_menu_title));
        builder.setMessage(activity.getResources().getString(R.string.rate_menu_message));

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rate, null);
        builder.setView(dialogView);

        final RatingBar ratingBar = dialogView.findViewById(R.id.ratingbar);

        builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsStore.getInstance(activity.getApplicationContext()).putInt("rate_dialog_value", 1);
                // Ratings of exactly 1, 2 or 3 get only the thank-you toast. Any other value,
                // including 0 when the bar is untouched, opens this app's store page first.
                if(ratingBar.getRating() != 1.0 && ratingBar.getRating() != 2.0 && ratingBar.getRating() != 3.0){
                    openOwnStorePage(activity);
                }
                Toast.makeText(activity.getApplicationContext(), R.string.thank_you_for_feedback, Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsStore.getInstance(activity.getApplicationContext()).putInt("rate_dialog_value", 1);
                activity.finish();
            }
        });

        builder.setNeutralButton(activity.getResources().getString(R.string.rate_menu_maybe_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        final AlertDialog alertDialog = builder.create();

        // Dialog buttons exist only once the dialog is shown, so their text color is set in the
        // show listener rather than before show().
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(activity.getResources().getColor(R.color.textColor));
            }
        });

        alertDialog.show();
    }
}
