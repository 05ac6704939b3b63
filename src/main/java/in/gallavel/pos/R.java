package in.gallavel.pos;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int mcz_bg = 2130837508;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_fg = 2131230720;

    public static int ic_fg_mono = 2131230721;

    public static int ic_launcher = 2131230722;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;

    public static int device_filter = 2131492865;
  }
}
