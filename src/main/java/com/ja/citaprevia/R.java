package com.ja.citaprevia;

public final class R {
    public static final class array {
        public static final int documentos=0x7f010000;
        public static final int menu_opciones_paciente=0x7f010001;
    }
    public static final class attr {
        public static final int blackBackground=0x7f020000;
        public static final int button=0x7f020001;
        public static final int contentLeftMargin=0x7f020002;
        public static final int editText=0x7f020003;
        public static final int font = 0x7f020004;
        public static final int fontProviderAuthority = 0x7f020005;
        public static final int fontProviderCerts = 0x7f020006;
        public static final int fontProviderFetchStrategy = 0x7f020007;
        public static final int fontProviderFetchTimeout = 0x7f020008;
        public static final int fontProviderPackage = 0x7f020009;
        public static final int fontProviderQuery = 0x7f02000a;
        public static final int fontStyle = 0x7f02000b;
        public static final int fontWeight = 0x7f02000c;
        public static final int grayBackground=0x7f02000d;
        public static final int greenBackground=0x7f02000e;
        public static final int list=0x7f02000f;
        public static final int listDivider=0x7f020010;
        public static final int listItem=0x7f020011;
        public static final int listItemGrey=0x7f020012;
        public static final int listView=0x7f020013;
        public static final int pageBackground=0x7f020014;
        public static final int pageMargin=0x7f020015;
        public static final int pagePaddingLayout=0x7f020016;
        public static final int radio=0x7f020017;
        public static final int spinner=0x7f020018;
        public static final int textBigDate=0x7f020019;
        public static final int textCheckBox=0x7f02001a;
        public static final int textContent=0x7f02001b;
        public static final int textContentAlt=0x7f02001c;
        public static final int textContentBlack=0x7f02001d;
        public static final int textContentBlackSmall=0x7f02001e;
        public static final int textContentSmall=0x7f02001f;
        public static final int textContentSmallGrey=0x7f020020;
        public static final int textCurrentActivityGreen=0x7f020021;
        public static final int textDatePicker=0x7f020022;
        public static final int textLarge=0x7f020023;
        public static final int textRegular=0x7f020024;
        public static final int textSubheader=0x7f020025;
        public static final int textSymbolsDatePicker=0x7f020026;
        public static final int textTitle=0x7f020027;
        public static final int textTitleDate=0x7f020028;
        public static final int textTitleHidden=0x7f020029;
        public static final int whiteBackground=0x7f02002a;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f030000;
    }
    public static final class color {
        public static final int notification_action_color_filter=0x7f040000;
        public static final int notification_icon_bg_color=0x7f040001;
        public static final int notification_material_background_media_default_color=0x7f040002;
        public static final int primary_text_default_material_dark=0x7f040003;
        public static final int ripple_material_light=0x7f040004;
        public static final int secondary_text_default_material_dark=0x7f040005;
        public static final int secondary_text_default_material_light=0x7f040006;
        public static final int text_wh_large=0x7f040007;
        public static final int text_wh_regular=0x7f040008;
    }
    public static final class dimen {
        public static final int cell_margin_left=0x7f050000;
        public static final int cell_margin_top=0x7f050001;
        public static final int cell_text_size=0x7f050002;
        public static final int cell_text_size_small=0x7f050003;
        public static final int compat_button_inset_horizontal_material=0x7f050004;
        public static final int compat_button_inset_vertical_material=0x7f050005;
        public static final int compat_button_padding_horizontal_material=0x7f050006;
        public static final int compat_button_padding_vertical_material=0x7f050007;
        public static final int compat_control_corner_material=0x7f050008;
        public static final int content_left_margin_wh=0x7f050009;
        public static final int notification_action_icon_size=0x7f05000a;
        public static final int notification_action_text_size=0x7f05000b;
        public static final int notification_big_circle_margin=0x7f05000c;
        public static final int notification_content_margin_start=0x7f05000d;
        public static final int notification_large_icon_height=0x7f05000e;
        public static final int notification_large_icon_width=0x7f05000f;
        public static final int notification_main_column_padding_top=0x7f050010;
        public static final int notification_media_narrow_margin=0x7f050011;
        public static final int notification_right_icon_size=0x7f050012;
        public static final int notification_right_side_padding_top=0x7f050013;
        public static final int notification_small_icon_background_padding=0x7f050014;
        public static final int notification_small_icon_size_as_large=0x7f050015;
        public static final int notification_subtext_size=0x7f050016;
        public static final int notification_top_pad=0x7f050017;
        public static final int notification_top_pad_large_text=0x7f050018;
        public static final int page_margin_wh=0x7f050019;
        public static final int ratio_size=0x7f05001a;
        public static final int title_text_size=0x7f05001b;
        public static final int week_left_margin=0x7f05001c;
        public static final int week_top_margin=0x7f05001d;
    }
    public static final class drawable {
        public static final int app_icon=0x7f060000;
        public static final int app_icon_old=0x7f060001;
        public static final int arr=0x7f060002;
        public static final int avantar=0x7f060003;
        public static final int background=0x7f060004;
        public static final int background_corp=0x7f060005;
        public static final int black_container_wh=0x7f060006;
        public static final int button_wh=0x7f060007;
        public static final int button_wh_normal=0x7f060008;
        public static final int button_wh_pressed=0x7f060009;
        public static final int button_wh_selected=0x7f06000a;
        public static final int cabecera=0x7f06000b;
        public static final int cabecera2=0x7f06000c;
        public static final int cabecera_back=0x7f06000d;
        public static final int cabecera_small=0x7f06000e;
        public static final int calendar_week=0x7f06000f;
        public static final int datepicker_background=0x7f060010;
        public static final int flecha_dch=0x7f060011;
        public static final int flecha_dchcopia=0x7f060012;
        public static final int flecha_izq=0x7f060013;
        public static final int flecha_izqcopia=0x7f060014;
        public static final int gray_container_wh=0x7f060015;
        public static final int gray_gradient_background=0x7f060016;
        public static final int green_container_wh=0x7f060017;
        public static final int hospital=0x7f060018;
        public static final int icon=0x7f060019;
        public static final int list_container_wh=0x7f06001a;
        public static final int list_divider_wh=0x7f06001b;
        public static final int list_item_wh=0x7f06001c;
        public static final int list_item_wh_grey=0x7f06001d;
        public static final int list_item_wh_normal_grey=0x7f06001e;
        public static final int list_item_wh_pressed=0x7f06001f;
        public static final int list_item_wh_selected=0x7f060020;
        public static final int logo_empty=0x7f060021;
        public static final int logo_ja=0x7f060022;
        public static final int newchanges01=0x7f060023;
        public static final int notification_action_background=0x7f060024;
        public static final int notification_bg=0x7f060025;
        public static final int notification_bg_low=0x7f060026;
        public static final int notification_bg_low_normal=0x7f060027;
        public static final int notification_bg_low_pressed=0x7f060028;
        public static final int notification_bg_normal=0x7f060029;
        public static final int notification_bg_normal_pressed=0x7f06002a;
        public static final int notification_icon_background=0x7f06002b;
        public static final int notification_template_icon_bg=0x7f06002c;
        public static final int notification_template_icon_low_bg=0x7f06002d;
        public static final int notification_tile_bg=0x7f06002e;
        public static final int notify_panel_notification_icon_bg=0x7f06002f;
        public static final int pham=0x7f060030;
        public static final int radio_active=0x7f060031;
        public static final int radio_hover=0x7f060032;
        public static final int radio_normal=0x7f060033;
        public static final int radio_normal_off=0x7f060034;
        public static final int radio_wh=0x7f060035;
        public static final int spinner_wh=0x7f060036;
        public static final int spinner_wh_normal=0x7f060037;
        public static final int spinner_wh_pressed=0x7f060038;
        public static final int spinner_wh_selected=0x7f060039;
        public static final int stateful_text_color=0x7f06003a;
        public static final int title_bar_wh=0x7f06003b;
        public static final int typeb_calendar_today=0x7f06003c;
        public static final int white_container_wh=0x7f06003d;
    }
    public static final class id {
        public static final int TextView01=0x7f070000;
        public static final int action0=0x7f070001;
        public static final int action_container=0x7f070002;
        public static final int action_divider=0x7f070003;
        public static final int action_image=0x7f070004;
        public static final int action_text=0x7f070005;
        public static final int actions=0x7f070006;
        public static final int anadir_paciente=0x7f070007;
        public static final int async=0x7f070008;
        public static final int avatar=0x7f070009;
        public static final int blocking=0x7f07000a;
        public static final int cabecera=0x7f07000b;
        public static final int calendar=0x7f07000c;
        public static final int cambiar_cita=0x7f07000d;
        public static final int cancel_action=0x7f07000e;
        public static final int cancelar_cita=0x7f07000f;
        public static final int chronometer=0x7f070010;
        public static final int compartir_cita=0x7f070011;
        public static final int create_event=0x7f070012;
        public static final int date_display=0x7f070013;
        public static final int date_minus=0x7f070014;
        public static final int date_plus=0x7f070015;
        public static final int documento=0x7f070016;
        public static final int editar_usuario=0x7f070017;
        public static final int eliminar_paciente=0x7f070018;
        public static final int end_padder=0x7f070019;
        public static final int enfermedad=0x7f07001a;
        public static final int enfermeria=0x7f07001b;
        public static final int fecha_nacimiento=0x7f07001c;
        public static final int first=0x7f07001d;
        public static final int forever=0x7f07001e;
        public static final int gestion=0x7f07001f;
        public static final int icon=0x7f070020;
        public static final int icon_group=0x7f070021;
        public static final int id_documento=0x7f070022;
        public static final int info=0x7f070023;
        public static final int italic=0x7f070024;
        public static final int line1=0x7f070025;
        public static final int line3=0x7f070026;
        public static final int listCentres=0x7f070027;
        public static final int listTipoCita=0x7f070028;
        public static final int list_view_centres=0x7f070029;
        public static final int list_view_citas=0x7f07002a;
        public static final int list_view_horas=0x7f07002b;
        public static final int lista_pacientes=0x7f07002c;
        public static final int logo_empty=0x7f07002d;
        public static final int mGuardar=0x7f07002e;
        public static final int mainlayout=0x7f07002f;
        public static final int mapview=0x7f070030;
        public static final int media_actions=0x7f070031;
        public static final int medico=0x7f070032;
        public static final int message=0x7f070033;
        public static final int modificar_paciente=0x7f070034;
        public static final int month_display=0x7f070035;
        public static final int month_minus=0x7f070036;
        public static final int month_plus=0x7f070037;
        public static final int new_user=0x7f070038;
        public static final int nombre=0x7f070039;
        public static final int normal=0x7f07003a;
        public static final int notification_background=0x7f07003b;
        public static final int notification_main_column=0x7f07003c;
        public static final int notification_main_column_container=0x7f07003d;
        public static final int ntarjeta=0x7f07003e;
        public static final int pediatra=0x7f07003f;
        public static final int quit=0x7f070040;
        public static final int reminder=0x7f070041;
        public static final int right_icon=0x7f070042;
        public static final int right_side=0x7f070043;
        public static final int second=0x7f070044;
        public static final int siguiente=0x7f070045;
        public static final int status_bar_latest_event_content=0x7f070046;
        public static final int text=0x7f070047;
        public static final int text2=0x7f070048;
        public static final int text_dia=0x7f070049;
        public static final int text_hora=0x7f07004a;
        public static final int third=0x7f07004b;
        public static final int time=0x7f07004c;
        public static final int tipocita=0x7f07004d;
        public static final int title=0x7f07004e;
        public static final int title_calendario=0x7f07004f;
        public static final int title_centro=0x7f070050;
        public static final int title_dia=0x7f070051;
        public static final int title_doctor=0x7f070052;
        public static final int title_documento=0x7f070053;
        public static final int title_hora=0x7f070054;
        public static final int title_nombre=0x7f070055;
        public static final int title_ntarjeta=0x7f070056;
        public static final int title_recordatorio=0x7f070057;
        public static final int title_tipoconsulta=0x7f070058;
        public static final int title_title1=0x7f070059;
        public static final int tittle_fecha_nacimiento=0x7f07005a;
        public static final int year_display=0x7f07005b;
        public static final int year_minus=0x7f07005c;
        public static final int year_plus=0x7f07005d;
        public static final int zoom=0x7f07005e;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f080000;
        public static final int status_bar_notification_info_maxnum=0x7f080001;
    }
    public static final class layout {
        public static final int arr_dialog=0x7f090000;
        public static final int choosecentre=0x7f090001;
        public static final int cita_asignada=0x7f090002;
        public static final int configuration=0x7f090003;
        public static final int datepicker=0x7f090004;
        public static final int gmaps=0x7f090005;
        public static final int list_view_dates=0x7f090006;
        public static final int list_view_dates2=0x7f090007;
        public static final int list_view_users=0x7f090008;
        public static final int list_view_users2=0x7f090009;
        public static final int list_view_users2_button=0x7f09000a;
        public static final int main=0x7f09000b;
        public static final int main_empty=0x7f09000c;
        public static final int new_user=0x7f09000d;
        public static final int newchanges1=0x7f09000e;
        public static final int notification_action=0x7f09000f;
        public static final int notification_action_tombstone=0x7f090010;
        public static final int notification_media_action=0x7f090011;
        public static final int notification_media_cancel_action=0x7f090012;
        public static final int notification_template_big_media=0x7f090013;
        public static final int notification_template_big_media_custom=0x7f090014;
        public static final int notification_template_big_media_narrow=0x7f090015;
        public static final int notification_template_big_media_narrow_custom=0x7f090016;
        public static final int notification_template_custom_big=0x7f090017;
        public static final int notification_template_icon_group=0x7f090018;
        public static final int notification_template_lines_media=0x7f090019;
        public static final int notification_template_media=0x7f09001a;
        public static final int notification_template_media_custom=0x7f09001b;
        public static final int notification_template_part_chronometer=0x7f09001c;
        public static final int notification_template_part_time=0x7f09001d;
        public static final int requestappointment=0x7f09001e;
        public static final int requestappointmentsmall=0x7f09001f;
        public static final int requestappointmentsmallnext=0x7f090020;
        public static final int user=0x7f090021;
    }
    public static final class menu {
        public static final int context_menu=0x7f0a0000;
        public static final int main_menu=0x7f0a0001;
        public static final int popup_menu_tipoconsulta=0x7f0a0002;
    }
    public static final class raw {
        public static final int fnmtkeystore=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f0c0000;
        public static final int cita_para_enfemeria_title=0x7f0c0001;
        public static final int cita_para_medico_title=0x7f0c0002;
        public static final int cita_para_pediatra_title=0x7f0c0003;
        public static final int documento_prompt=0x7f0c0004;
        public static final int eliminar_paciente=0x7f0c0005;
        public static final int list_dias_prompt=0x7f0c0006;
        public static final int modificar_paciente=0x7f0c0007;
        public static final int new_changes=0x7f0c0008;
        public static final int ntarjeta=0x7f0c0009;
        public static final int share_to=0x7f0c000a;
        public static final int status_bar_notification_info_overflow=0x7f0c000b;
        public static final int title=0x7f0c000c;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification=0x7f0d0000;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0d0001;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0d0002;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0d0003;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0d0004;
        public static final int TextAppearance_Compat_Notification_Media=0x7f0d0005;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0d0006;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0d0007;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0d0008;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0d0009;
        public static final int Theme = 0x7f0d000a;
        public static final int Theme_White = 0x7f0d000b;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0d000c;
        public static final int Widget_Compat_NotificationActionText=0x7f0d000d;
        public static final int black_background_wh=0x7f0d000e;
        public static final int button_wh=0x7f0d000f;
        public static final int gray_background_wh=0x7f0d0010;
        public static final int green_background_wh=0x7f0d0011;
        public static final int list_divider=0x7f0d0012;
        public static final int list_divider_wh=0x7f0d0013;
        public static final int list_item_wh=0x7f0d0014;
        public static final int list_item_wh_grey=0x7f0d0015;
        public static final int list_wh=0x7f0d0016;
        public static final int page_background_wh=0x7f0d0017;
        public static final int page_padding_layout_wh=0x7f0d0018;
        public static final int radio_button_wh=0x7f0d0019;
        public static final int spinner_item_wh=0x7f0d001a;
        public static final int spinner_wh=0x7f0d001b;
        public static final int text_big_date=0x7f0d001c;
        public static final int text_check_box_wh=0x7f0d001d;
        public static final int text_content=0x7f0d001e;
        public static final int text_content_alt=0x7f0d001f;
        public static final int text_content_alt_small=0x7f0d0020;
        public static final int text_content_black=0x7f0d0021;
        public static final int text_content_black_small=0x7f0d0022;
        public static final int text_content_small=0x7f0d0023;
        public static final int text_content_small_grey=0x7f0d0024;
        public static final int text_current_activity_green_wh=0x7f0d0025;
        public static final int text_datepicker=0x7f0d0026;
        public static final int text_large_wh=0x7f0d0027;
        public static final int text_regular_wh=0x7f0d0028;
        public static final int text_subheader_wh=0x7f0d0029;
        public static final int text_symbols_datepicker=0x7f0d002a;
        public static final int text_title_date=0x7f0d002b;
        public static final int text_title_hidden_wh=0x7f0d002c;
        public static final int text_title_wh=0x7f0d002d;
        public static final int white_background_wh=0x7f0d002e;
    }
    public static final class styleable {
        /** Attributes that can be used with a FontFamilyFont.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FontFamilyFont_font com.ja.citaprevia:font}</code></td><td>Specifies the font file (</td></tr>
           <tr><td><code>{@link #FontFamilyFont_fontStyle com.ja.citaprevia:fontStyle}</code></td><td>The style of the given font file.</td></tr>
           <tr><td><code>{@link #FontFamilyFont_fontWeight com.ja.citaprevia:fontWeight}</code></td><td>The weight to draw the glyphs from the provided
                   font with.</td></tr>
           </table>
           @see #FontFamilyFont_font
           @see #FontFamilyFont_fontStyle
           @see #FontFamilyFont_fontWeight
         */
        public static final int[] FontFamilyFont = {
            0x7f020004, 0x7f02000b, 0x7f02000c
        };
        /**
          <p>
          @attr description
          Specifies the font file (.ttf or .otf) to be used for the style.
<p>This may be an "@font/" reference, or a string.
           If the string contains a ":" character, it is treated as a URL;
           otherwise, if it contains a "/" character, it is treated as a
           filename in the assets directory, and if it does not contain a "/",
           it is treated as the name of a font family.
<p>This must be an attribute in {@link #FontFamilyFont} array.

          <p>May be a string value, using '\\;' to escape characters such as
<ul>
<li><code>\\n</code> is a new line
<li><code>\\t</code> is a tab
<li><code>\\uxxxx</code> is a Unicode character
<li><code>\\ddd</code> is an octal character
</ul><p>May be a reference to another resource, in the form
         "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         "<code>@<i>type</i>/<i>name</i></code>".
         @attr name com.ja.citaprevia:font
         */
        public static final int FontFamilyFont_font = 0;
        /**
          <p>
          @attr name com.ja.citaprevia:fontStyle
@attr description
          The style of the given font file. This serves as
           additional information about the resource and is not used as a
           modifier for the font file itself. The system will therefore not
           attempt to synthesize the style based on this value. The font file
           should provide any stylistic variation that is needed.
<p>This must be an attribute in {@link #FontFamilyFont} array.

          <p><strong>May</strong> be one of the following constant values.
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>normal</code></td><td>0</td><td></td></tr>
<tr><td><code>italic</code></td><td>1</td><td></td></tr>
</table>
         */
        public static final int FontFamilyFont_fontStyle = 1;
        /**
          <p>
          @attr name com.ja.citaprevia:fontWeight
@attr description
          The weight to draw the glyphs from the provided
           font with. This value can be an integer between 0 and 1000
           where 400 represents normal text and 700 represents bold text.
<p>This must be an attribute in {@link #FontFamilyFont} array.

          <p>May be an integer value, such as "<code>400</code>".
         */
        public static final int FontFamilyFont_fontWeight = 2;
        /** Attributes that can be used with a FontFamily.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FontFamily_fontProviderAuthority com.ja.citaprevia:fontProviderAuthority}</code></td><td>The authority of the Font Provider to be used for
                   the request.</td></tr>
           <tr><td><code>{@link #FontFamily_fontProviderCerts com.ja.citaprevia:fontProviderCerts}</code></td><td>The sets of hashes for the certificates the provider should be signed
                   with.</td></tr>
           <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy com.ja.citaprevia:fontProviderFetchStrategy}</code></td><td>The strategy to be used for fetching the provider content.</td></tr>
           <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout com.ja.citaprevia:fontProviderFetchTimeout}</code></td><td>The timeout to be used for fetching content from a Font Provider.</td></tr>
           <tr><td><code>{@link #FontFamily_fontProviderPackage com.ja.citaprevia:fontProviderPackage}</code></td><td>The package for the Font Provider to be used for the request.</td></tr>
           <tr><td><code>{@link #FontFamily_fontProviderQuery com.ja.citaprevia:fontProviderQuery}</code></td><td>The query to be sent over to the provider.</td></tr>
           </table>
           @see #FontFamily_fontProviderAuthority
           @see #FontFamily_fontProviderCerts
           @see #FontFamily_fontProviderFetchStrategy
           @see #FontFamily_fontProviderFetchTimeout
           @see #FontFamily_fontProviderPackage
           @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            0x7f020005, 0x7f020006, 0x7f020007, 0x7f020008,
            0x7f020009, 0x7f02000a
        };
        /**
          <p>
          @attr name com.ja.citaprevia:fontProviderAuthority
@attr description
          The authority of the Font Provider to be used for
           the request.
<p>This must be an attribute in {@link #FontFamily} array.

          <p>May be a string value, using '\\;' to escape characters such as
<ul>
<li><code>\\n</code> is a new line
<li><code>\\t</code> is a tab
<li><code>\\uxxxx</code> is a Unicode character
<li><code>\\ddd</code> is an octal character
</ul><p>May be a reference to another resource, in the form
         "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         "<code>@<i>type</i>/<i>name</i></code>".
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
          <p>
          @attr name com.ja.citaprevia:fontProviderCerts
@attr description
          The sets of hashes for the certificates the provider should be signed
           with. This is used to verify the identity of the provider, and is encoded
           as a list, with `|` separating sets and `,` separating hashes within a set.
<p>This must be an attribute in {@link #FontFamily} array.

          <p>May be a string value, using '\\;' to escape characters such as
<ul>
<li><code>\\n</code> is a new line
<li><code>\\t</code> is a tab
<li><code>\\uxxxx</code> is a Unicode character
<li><code>\\ddd</code> is an octal character
</ul><p>May be a reference to another resource, in the form
         "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         "<code>@<i>type</i>/<i>name</i></code>".
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
          <p>
          @attr name com.ja.citaprevia:fontProviderFetchStrategy
@attr description
          The strategy to be used for fetching the provider content. By default, a
           blocking request and return is made. In some cases, it is preferable to
           continue showing the current content until the results are fetched.
           Possible values are "blocking" and "async".
<p>This must be an attribute in {@link #FontFamily} array.

          <p><strong>May</strong> be one of the following constant values.
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>blocking</code></td><td>0</td><td></td></tr>
<tr><td><code>async</code></td><td>1</td><td></td></tr>
</table>
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
          <p>
          @attr name com.ja.citaprevia:fontProviderFetchTimeout
@attr description
          The timeout to be used for fetching content from a Font Provider.
<p>This must be an attribute in {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
          <p>
          @attr name com.ja.citaprevia:fontProviderPackage
@attr description
          The package for the Font Provider to be used for the request. This is used
           to verify the identity of the provider.
<p>This must be an attribute in {@link #FontFamily} array.

          <p>May be a string value, using '\\;' to escape characters such as
<ul>
<li><code>\\n</code> is a new line
<li><code>\\t</code> is a tab
<li><code>\\uxxxx</code> is a Unicode character
<li><code>\\ddd</code> is an octal character
</ul><p>May be a reference to another resource, in the form
         "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         "<code>@<i>type</i>/<i>name</i></code>".
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
          <p>
          @attr name com.ja.citaprevia:fontProviderQuery
@attr description
          The query to be sent over to the provider. These should be URI-encoded.
<p>This must be an attribute in {@link #FontFamily} array.

          <p>May be a string value, using '\\;' to escape characters such as
<ul>
<li><code>\\n</code> is a new line
<li><code>\\t</code> is a tab
<li><code>\\uxxxx</code> is a Unicode character
<li><code>\\ddd</code> is an octal character
</ul><p>May be a reference to another resource, in the form
         "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         "<code>@<i>type</i>/<i>name</i></code>".
         */
        public static final int FontFamily_fontProviderQuery = 5;
    };
}
