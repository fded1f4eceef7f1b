package de.renrator.epcprogrammer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int company_length_values_array = 0x7f030000;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int green = 0x7f060069;
        public static int icon_launcher_background = 0x7f06006c;
        public static int mssBlue = 0x7f0602c4;
        public static int mssRed = 0x7f0602c5;
        public static int mssRedLight = 0x7f0602c6;
        public static int mssRedLightLight = 0x7f0602c7;
        public static int orange = 0x7f060301;
        public static int transparent = 0x7f060318;
        public static int white = 0x7f060319;
    }

    public static final class drawable {
        private drawable() {}

        public static int apptitle_white_transparent = 0x7f080077;
        public static int logo_white_2024 = 0x7f0800af;
        public static int pensolid_wave = 0x7f0800f8;
        public static int settings_black2 = 0x7f0800f9;
        public static int smartphone_camera = 0x7f0800fa;
        public static int toggle_widget_background = 0x7f0800fc;
        public static int transponder_plate_dummy = 0x7f0800ff;
    }

    public static final class id {
        private id() {}

        public static int bt_device_name = 0x7f090064;
        public static int controlInfo_encodingName = 0x7f090084;
        public static int controlInfo_filterSpinner = 0x7f090085;
        public static int controlInfo_linePostName = 0x7f090086;
        public static int controlInfo_linePreName = 0x7f090087;
        public static int controlInfo_tagSizeSpinner = 0x7f090088;
        public static int controlInfo_titleFilter = 0x7f090089;
        public static int controlInfo_titleTagSize = 0x7f09008a;
        public static int dataInput_buttonContinue = 0x7f090094;
        public static int dataInput_buttonReEnableEpcDataHex = 0x7f090095;
        public static int dataInput_buttonStartCamera = 0x7f090096;
        public static int dataInput_epcControlInfo = 0x7f090097;
        public static int dataInput_epcDataHex = 0x7f090098;
        public static int dataInput_epcTitle = 0x7f090099;
        public static int dataInput_epcUri = 0x7f09009a;
        public static int dataInput_epcUriTitle = 0x7f09009b;
        public static int dataInput_imageCenter = 0x7f09009c;
        public static int dataInput_imageCenterBottom = 0x7f09009d;
        public static int dataInput_imageTop = 0x7f09009e;
        public static int dataInput_textButtonContinue = 0x7f09009f;
        public static int dataInput_textReaderInfo = 0x7f0900a0;
        public static int dataInput_textTop = 0x7f0900a1;
        public static int dataInput_textTop2 = 0x7f0900a2;
        public static int dataInput_viewBackgroundTop = 0x7f0900a3;
        public static int dialogCompany_dropDown = 0x7f0900b0;
        public static int dialogCompany_scanned = 0x7f0900b1;
        public static int dialogCompany_titleDropDown = 0x7f0900b2;
        public static int dialogCompany_titleScanned = 0x7f0900b3;
        public static int dialogSaving_Progress = 0x7f0900b4;
        public static int main_appTitleImage = 0x7f090114;
        public static int main_logoImage = 0x7f090115;
        public static int main_rootFrameLayout = 0x7f090116;
        public static int main_viewBackgroundTop = 0x7f090117;
        public static int settings_accessPwd = 0x7f0901ac;
        public static int settings_buttonSave = 0x7f0901ad;
        public static int settings_hintLock = 0x7f0901ae;
        public static int settings_hintPlusFormats = 0x7f0901af;
        public static int settings_lockOption = 0x7f0901b0;
        public static int settings_radioLockComplete = 0x7f0901b1;
        public static int settings_radioLockEpc = 0x7f0901b2;
        public static int settings_radioLockOff = 0x7f0901b3;
        public static int settings_recyclerControlInfo = 0x7f0901b4;
        public static int settings_separator1 = 0x7f0901b5;
        public static int settings_separator2 = 0x7f0901b6;
        public static int settings_textButtonSave = 0x7f0901b7;
        public static int settings_titleAccessPwd = 0x7f0901b8;
        public static int settings_titleControlInfoList = 0x7f0901b9;
        public static int settings_titleLockOption = 0x7f0901ba;
        public static int settings_viewBackgroundTop = 0x7f0901bb;
        public static int startup_buttonContinue = 0x7f0901db;
        public static int startup_buttonSettings = 0x7f0901dc;
        public static int startup_imageTop = 0x7f0901dd;
        public static int startup_textButtonContinue = 0x7f0901de;
        public static int startup_textReaderInfo = 0x7f0901df;
        public static int startup_textViewSwVersion = 0x7f0901e0;
        public static int startup_viewBackgroundTop = 0x7f0901e1;
        public static int waitForTag_admirationYellow = 0x7f090228;
        public static int waitForTag_checkMarkGreen = 0x7f090229;
        public static int waitForTag_clearData = 0x7f09022a;
        public static int waitForTag_epcDataHex = 0x7f09022b;
        public static int waitForTag_epcTitle = 0x7f09022c;
        public static int waitForTag_epcUri = 0x7f09022d;
        public static int waitForTag_epcUriTitle = 0x7f09022e;
        public static int waitForTag_imageCenter = 0x7f09022f;
        public static int waitForTag_imageTop = 0x7f090230;
        public static int waitForTag_lockHint = 0x7f090231;
        public static int waitForTag_progressBar = 0x7f090232;
        public static int waitForTag_progressText = 0x7f090233;
        public static int waitForTag_readerInfo = 0x7f090234;
        public static int waitForTag_textTop = 0x7f090235;
        public static int waitForTag_viewBackgroundTop = 0x7f090236;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int dialog_company_prefix_add = 0x7f0c002d;
        public static int dialog_connecting = 0x7f0c002e;
        public static int fragment_data_input = 0x7f0c002f;
        public static int fragment_settings = 0x7f0c0030;
        public static int fragment_startup = 0x7f0c0031;
        public static int fragment_waiting_for_tag = 0x7f0c0032;
        public static int listitem_bluetooth_device = 0x7f0c0035;
        public static int recycleritem_control_info = 0x7f0c006f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon_launcher = 0x7f0e0000;
        public static int icon_launcher_foreground = 0x7f0e0001;
        public static int icon_launcher_round = 0x7f0e0002;
    }

    public static final class raw {
        private raw() {}

        public static int gcpprefixformatlist = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int checkbox_clearData = 0x7f11002e;
        public static int connecting = 0x7f110042;
        public static int dataInput_epcTitle = 0x7f110043;
        public static int dataInput_epcUriTitle = 0x7f110044;
        public static int dataInput_info = 0x7f110045;
        public static int dataInput_info1 = 0x7f110046;
        public static int dataInput_info2 = 0x7f110047;
        public static int default_access_pwd = 0x7f110048;
        public static int dialogAddGPC_scannedText = 0x7f110049;
        public static int dialogAddGPC_selectCompanyLength = 0x7f11004a;
        public static int dialogConnectFail_message = 0x7f11004b;
        public static int dialogConnectFail_messageDeviceName = 0x7f11004c;
        public static int dialogConnectionFailed_title = 0x7f11004d;
        public static int dialogDecodeUriException_message = 0x7f11004e;
        public static int dialogDecodeUriException_title = 0x7f11004f;
        public static int dialogEncodeEpcException_message = 0x7f110050;
        public static int dialogEncodeEpcException_title = 0x7f110051;
        public static int dialogEpcEmpty_message = 0x7f110052;
        public static int dialogEpcEmpty_title = 0x7f110053;
        public static int dialogEpcHexLength_message = 0x7f110054;
        public static int dialogEpcHexLength_title = 0x7f110055;
        public static int dialogEpcLength_message = 0x7f110056;
        public static int dialogEpcLength_title = 0x7f110057;
        public static int dialogGs1DecoderException_message = 0x7f110058;
        public static int dialogGs1DecoderException_title = 0x7f110059;
        public static int dialogLockWarning_areYouSure = 0x7f11005a;
        public static int dialogLockWarning_message = 0x7f11005b;
        public static int dialogLockWarning_title = 0x7f11005c;
        public static int dialogNotSupportedReader_message = 0x7f11005d;
        public static int dialogNotSupportedReader_title = 0x7f11005e;
        public static int dialogStartup_message = 0x7f11005f;
        public static int dialogStartup_title = 0x7f110060;
        public static int fragment_title_dataInput = 0x7f110066;
        public static int fragment_title_settings = 0x7f110067;
        public static int fragment_title_waitForTag = 0x7f110068;
        public static int loading = 0x7f11006c;
        public static int next = 0x7f1100d1;
        public static int permission_bt_message = 0x7f1100d7;
        public static int permission_bt_settings_message = 0x7f1100d8;
        public static int permission_bt_title = 0x7f1100d9;
        public static int permission_camera_message = 0x7f1100da;
        public static int permission_camera_settings_message = 0x7f1100db;
        public static int permission_camera_title = 0x7f1100dc;
        public static int permission_errorNoPermissions = 0x7f1100dd;
        public static int preference_file_key = 0x7f1100de;
        public static int prefkey_accessPwdHex = 0x7f1100df;
        public static int prefkey_barcodeControlInfoList = 0x7f1100e0;
        public static int prefkey_clearAfterWritten = 0x7f1100e1;
        public static int prefkey_customGpcEntry = 0x7f1100e2;
        public static int prefkey_licensedDevices = 0x7f1100e3;
        public static int prefkey_lockOption = 0x7f1100e4;
        public static int prefkey_portName = 0x7f1100e5;
        public static int prefkey_portType = 0x7f1100e6;
        public static int prefkey_settingsInitialized = 0x7f1100e7;
        public static int problem_description = 0x7f1100e8;
        public static int settings_completePermaLock = 0x7f1100ed;
        public static int settings_controlInfoTitle = 0x7f1100ee;
        public static int settings_epcLock = 0x7f1100ef;
        public static int settings_filterTitle = 0x7f1100f0;
        public static int settings_hintLock = 0x7f1100f1;
        public static int settings_hintsPlusFormats = 0x7f1100f2;
        public static int settings_lockOptionTitle = 0x7f1100f3;
        public static int settings_noLock = 0x7f1100f4;
        public static int settings_saveAndBack = 0x7f1100f5;
        public static int settings_tagPasswordTitle = 0x7f1100f6;
        public static int settings_tagSizeTitle = 0x7f1100f7;
        public static int start = 0x7f1100fa;
        public static int startup_info = 0x7f1100fb;
        public static int versionString = 0x7f1100fd;
        public static int waitForTag_actionWriteLockAll = 0x7f1100fe;
        public static int waitForTag_actionWriteLockEpc = 0x7f1100ff;
        public static int waitForTag_actionWriteOnly = 0x7f110100;
        public static int waitForTag_admiration = 0x7f110101;
        public static int waitForTag_checkMemoryLocked = 0x7f110102;
        public static int waitForTag_checkPasswordOrMemoryLocked = 0x7f110103;
        public static int waitForTag_checkmark = 0x7f110104;
        public static int waitForTag_goBackAndRetry = 0x7f110105;
        public static int waitForTag_info = 0x7f110106;
        public static int waitForTag_lockHintAll = 0x7f110107;
        public static int waitForTag_lockHintEpc = 0x7f110108;
        public static int waitForTag_lockHintNone = 0x7f110109;
        public static int waitForTag_pressScanToStart = 0x7f11010a;
        public static int waitForTag_processCancelled = 0x7f11010b;
        public static int waitForTag_programmed = 0x7f11010c;
        public static int waitForTag_programmedAndLocked = 0x7f11010d;
        public static int waitForTag_programmedButNotLock = 0x7f11010e;
        public static int waitForTag_programmingFailed = 0x7f11010f;
        public static int waitForTag_searching = 0x7f110110;
        public static int waitForTag_tagFound = 0x7f110111;
        public static int waitForTag_writtenAndLocking = 0x7f110112;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_IIDEPCprogrammer = 0x7f120059;
        public static int Theme_IIDEPCprogrammer = 0x7f120228;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
