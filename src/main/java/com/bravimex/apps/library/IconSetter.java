package com.bravimex.apps.library;

public class IconSetter {
    /**
     * Returns the drawable for an exact, case-sensitive icon name. A null or unknown name gets
     * nav_star.
     */
    public static final int GetIconResource(String iconName) {
        int retIcon = R.drawable.nav_star;

        // Every line below runs and keeps the current value unless its name matches. Since the
        // names are distinct, at most one line matches. If a name were listed twice, the later
        // line would win.
        retIcon = (iconName != null && iconName.contentEquals("chat"))? R.drawable.win_icon_chat : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("build"))? R.drawable.win_icon_build : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("search"))? R.drawable.winicon_search : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("feedback"))? R.drawable.winfeedback : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("merge"))? R.drawable.winicon_merge : retIcon;
        // Two names for one icon: both "envelope" and "mail" give winicon_envelope.
        retIcon = (iconName != null && (iconName.contentEquals("envelope") || iconName.contentEquals("mail")))? R.drawable.winicon_envelope : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("allapps"))? R.drawable.winiconallapps : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("viewall"))? R.drawable.winiconviewall : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("filter"))? R.drawable.winiconfilter : retIcon;
        // contentEquals needs the whole name to match, so "threedotshoriz" must be passed in full
        // and with the same case.
        retIcon = (iconName != null && iconName.contentEquals("threedotshoriz"))? R.drawable.threedotshoriz : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("calendar"))? R.drawable.winicon_calendar : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("system"))? R.drawable.winicon_system : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("yescheck"))? R.drawable.check_yes : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("nocheck"))? R.drawable.check_no : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("font"))? R.drawable.winicon_font : retIcon;


        // The names from here to "personalize" map to the 48dp black drawables. Each key differs
        // from its file name, so look up the key, not the drawable.
        retIcon = (iconName != null && iconName.contentEquals("record"))? R.drawable.baseline_fiber_manual_record_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("location"))? R.drawable.baseline_location_on_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("nolocation"))? R.drawable.baseline_location_off_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("movie"))? R.drawable.baseline_movie_creation_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("notes"))? R.drawable.baseline_notes_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("description"))? R.drawable.baseline_description_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("bookmark"))? R.drawable.baseline_bookmark_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("notifications"))? R.drawable.baseline_notifications_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("gavel"))? R.drawable.baseline_gavel_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("home"))? R.drawable.baseline_home_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("person"))? R.drawable.baseline_person_black_48dp : retIcon;
        // "unlock" maps to the no_encryption drawable, not to a lock-open file.
        retIcon = (iconName != null && iconName.contentEquals("unlock"))? R.drawable.baseline_no_encryption_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("directions"))? R.drawable.baseline_directions_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("print"))? R.drawable.baseline_print_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("undo"))? R.drawable.ic_undo_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("rss"))? R.drawable.ic_rss_feed_black_48dp : retIcon;
        // "showresults" uses the assignment drawable.
        retIcon = (iconName != null && iconName.contentEquals("showresults"))? R.drawable.ic_assignment_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("personalize"))? R.drawable.ic_wallpaper_black_48dp : retIcon;



        // Most names from here on map to a nav_ drawable with the same suffix. The exceptions are
        // noted where they occur.
        retIcon = (iconName != null && iconName.contentEquals("share"))? R.drawable.nav_share : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("sponsor"))? R.drawable.nav_sponsor : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("fanmail"))? R.drawable.nav_fanmail : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("premium"))? R.drawable.nav_premium : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("achievements"))? R.drawable.nav_achievements : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("scores"))? R.drawable.nav_scores : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("import"))? R.drawable.nav_import : retIcon;
        // "movetofolder" uses nav_move.
        retIcon = (iconName != null && iconName.contentEquals("movetofolder"))? R.drawable.nav_move : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("page"))? R.drawable.nav_page : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("back"))? R.drawable.nav_back : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("add"))? R.drawable.nav_add : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("delete"))? R.drawable.nav_delete : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("export"))? R.drawable.nav_export : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("new"))? R.drawable.nav_new : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("save"))? R.drawable.nav_save : retIcon;
        // "open" and "folder" both give nav_open.
        retIcon = (iconName != null && (iconName.contentEquals("open") || iconName.contentEquals("folder")))? R.drawable.nav_open : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("send"))? R.drawable.nav_send : retIcon;
        // "clear" and "cancel" both give nav_clear.
        retIcon = (iconName != null && (iconName.contentEquals("clear") || iconName.contentEquals("cancel")))? R.drawable.nav_clear : retIcon;
        // "emoji2" and "emoji" are separate keys. An exact match keeps "emoji2" from hitting the
        // "emoji" line.
        retIcon = (iconName != null && iconName.contentEquals("emoji2"))? R.drawable.nav_emoji2 : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("play"))? R.drawable.nav_play : retIcon;
        // "rename" and "edit" both give nav_rename.
        retIcon = (iconName != null && (iconName.contentEquals("rename") || iconName.contentEquals("edit")))? R.drawable.nav_rename : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("volume"))? R.drawable.nav_volume : retIcon;
        // "info" maps to the error drawable.
        retIcon = (iconName != null && iconName.contentEquals("info"))? R.drawable.ic_error_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("contactinfo"))? R.drawable.nav_contactinfo : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("important"))? R.drawable.nav_important : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("library"))? R.drawable.nav_library : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("zerobars"))? R.drawable.nav_zerobars : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("help"))? R.drawable.nav_help : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("people"))? R.drawable.nav_people : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("emoji"))? R.drawable.nav_emoji : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("shop"))? R.drawable.nav_shop : retIcon;
        // "money" shares nav_shop with "shop".
        retIcon = (iconName != null && iconName.contentEquals("money"))? R.drawable.nav_shop : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("audio"))? R.drawable.nav_audio : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("fourbars"))? R.drawable.nav_fourbars : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("sync"))? R.drawable.nav_sync : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("switch"))? R.drawable.nav_switch : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("like"))? R.drawable.nav_like : retIcon;
        // "refresh" maps to nav_random, not to a refresh drawable.
        retIcon = (iconName != null && iconName.contentEquals("refresh"))? R.drawable.nav_random : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("list"))? R.drawable.nav_list : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("calculator"))? R.drawable.nav_calculator : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("map"))? R.drawable.nav_map : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("savelocal"))? R.drawable.nav_savelocal : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("copy"))? R.drawable.nav_copy : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("camera"))? R.drawable.nav_camera : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("fullscreen"))? R.drawable.nav_fullscreen : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("flag"))? R.drawable.nav_flag : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("highlight"))? R.drawable.nav_highlight : retIcon;
        // "color" shares nav_highlight with "highlight".
        retIcon = (iconName != null && iconName.contentEquals("color"))? R.drawable.nav_highlight : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("preview"))? R.drawable.nav_preview : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("previewlink"))? R.drawable.nav_previewlink : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("settings"))? R.drawable.nav_settings : retIcon;
        // "rotatecamera" uses nav_rotate.
        retIcon = (iconName != null && iconName.contentEquals("rotatecamera"))? R.drawable.nav_rotate : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("crop"))? R.drawable.nav_crop : retIcon;
        // "backtowindow" uses nav_no_crop.
        retIcon = (iconName != null && iconName.contentEquals("backtowindow"))? R.drawable.nav_no_crop : retIcon;
        // The "gplaygames" key uses the grey controller drawable.
        retIcon = (iconName != null && iconName.contentEquals("gplaygames"))? R.drawable.games_controller_grey : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("lock"))? R.drawable.ic_lock_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("skull"))? R.drawable.ic_skull_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("microphone"))? R.drawable.ic_microphone_variant_black_48dp : retIcon;
        retIcon = (iconName != null && iconName.contentEquals("video"))? R.drawable.ic_video_black_48dp : retIcon;

        // Every call does all of the comparisons above before returning.
        return retIcon;
    }
}
