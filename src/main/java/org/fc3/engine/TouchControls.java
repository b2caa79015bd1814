/*
 * Draws an on-screen control overlay for the game and turns touches into calls on Fc3Input and
 * GameActivity native functions. Each scheme has a text layout of buttons, read from a per-scheme
 * file or from built-in defaults, parsed into Ctl records and written back in the same nine-field
 * format. In live mode a 100 ms poll pulls menu and HUD state from the engine, which decides
 * whether touches are taken and which buttons show; finger tracks map pointer ids to the button
 * each finger started on. Editing routes touches to editTouch instead, keeps an undo stack of
 * serialized layouts and works with ControlsEditBar and dialogs.
 */
package org.fc3.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Сенсорное управление поверх игры: джойстик, область обзора и кнопки схемы.
 * Три режима: живой (в игре, шлёт ввод в Fc3Input), превью (миниатюра схемы,
 * касаний не берёт) и редактор раскладки с панелью ControlsEditBar.
 * Раскладка каждой схемы хранится в своём файле layoutFile().
 */
final class TouchControls extends FrameLayout {

  // ── схемы ────────────────────────────────────────────────────

  static final String[] SCHEME_NAMES = {"Без кнопок", "Классика", "Штурм", "Призрак", "Стрелок"};
  /**
   * Index-parallel to SCHEME_NAMES: entry i describes scheme i.
   */
  static final String[] SCHEME_NOTES = {
      "Сенсорные кнопки выключены",
      "Джойстик слева, огонь и прицел справа",
      "Крупный огонь, граната и перезарядка под рукой",
      "Кнопки тают в покое, снаряжение в шторке",
      "Выстрел на отпускание и тихий шаг в прицеле"};
  /**
   * Indexed by scheme; drawCtl uses the current scheme's entry for the selection ring in the
   * editor.
   */
  static final int[] SCHEME_COLORS = {0xFF8A8A8A, 0xFF4FA3E0, 0xFFE0574F, 0xFF6CC57C, 0xFFB48CF0};

  /**
   * Preferences file and key that hold the chosen scheme index.
   */
  private static final String PREFS = "fc3_controls", KEY_SCHEME = "ctrl_scheme";

  /**
   * Defaults to 1 when nothing is stored and maps any out-of-range value, for example 7 or -1,
   * back to 1, so the result always indexes SCHEME_NAMES.
   */
  static int scheme(Context ctx) {
    int s = ctx.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).getInt(KEY_SCHEME, 1);
    return s >= 0 && s < SCHEME_NAMES.length ? s : 1;
  }

  static void setScheme(Context ctx, int s) {
    // Stores s as given with a synchronous commit; there is no range check here, but scheme()
    // clamps on read.
    ctx.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).edit().putInt(KEY_SCHEME, s).commit();
  }

  /* Файл раскладки схемы; отдельного варианта _gs ни у одной схемы нет. */
  static AtomicFile layoutFile(Context ctx, int scheme, boolean gs) {
    // Scheme 2, for example, maps to touch_layout_2.txt in the app's files directory; AtomicFile
    // gives save() its write-then-replace behaviour.
    return new AtomicFile(new File(ctx.getFilesDir(), "touch_layout_" + scheme + ".txt"));
  }

  // ── каталог кнопок: вид, подпись, значок, диаметр в dp ───────

  private static final String[] KINDS = {"stick", "fire", "aim", "jump", "crouch", "reload", "switch",
      "grenade", "action", "pause", "camera", "detonate", "sprint", "wheel", "rock", "gyro", "assist", "menu"};
  /**
   * CAPTIONS, GLYPHS and DIAMETER are index-parallel to KINDS, and Ctl.kindIndex() is the index
   * into all of them, so a new kind needs an entry in every array at the same position.
   */
  private static final String[] CAPTIONS = {"ДВИЖЕНИЕ", "ОГОНЬ", "ПРИЦЕЛ", "ПРЫЖОК", "ПРИСЕСТЬ", "ПЕРЕЗАРЯДКА",
      "ОРУЖИЕ", "ГРАНАТА", "ДЕЙСТВИЕ", "ПАУЗА", "КАМЕРА", "ВЗРЫВ", "БЕГ", "ПРЕДМЕТЫ", "КАМЕНЬ", "ГИРО",
      "ПОМОЩЬ", "НАСТРОЙКИ"};
  /**
   * Drawn when a button's label flag is off; the stick has an empty glyph because its knob is
   * drawn instead.
   */
  private static final String[] GLYPHS = {"", "✹", "◎", "▲", "▼", "⟳", "⇄", "◆", "✋", "Ⅱ", "◉", "✷", "»",
      "✚", "●", "↻", "⌖", "⚙"};
  /**
   * Base diameter in dp before size, btnScale and fit; radius() halves it, so fire at size 1,
   * btnScale 1, density 2 and fit 1 gets a radius of 78 px.
   */
  private static final int[] DIAMETER = {130, 78, 62, 56, 56, 52, 52, 52, 60, 40, 44, 48, 52, 58, 52, 44,
      44, 40};
  /* Слова для «Что внутри»: команды ядра и их подписи. */
  private static final String[] ITEMS = {"heal", "throwable", "rock", "melee", "craft"};
  /**
   * Index-parallel to ITEMS; itemTitle returns a word that is not in ITEMS unchanged.
   */
  private static final String[] ITEM_TITLES = {"Аптечка", "Метательное", "Камень", "Ближний бой", "Изготовление"};

  /* Раскладки по умолчанию: вид, x, y (доли экрана), размер, непрозрачность, подпись, скрыта, копия, содержимое. */
  private static final String[] DEFAULTS = {
      "v1\n",
      "v1\nstick 0.16 0.70 1 100 0 0 0 -\nfire 0.88 0.62 1 100 1 0 0 -\naim 0.75 0.80 1 100 1 0 0 -\n"
          + "jump 0.92 0.86 1 100 1 0 0 -\ncrouch 0.80 0.45 1 100 1 0 0 -\nreload 0.66 0.60 1 100 1 0 0 -\n"
          + "switch 0.92 0.38 1 100 1 0 0 -\ngrenade 0.66 0.38 1 100 1 0 0 -\naction 0.55 0.70 1 100 1 0 0 -\n"
          + "sprint 0.16 0.38 1 100 1 0 0 -\nwheel 0.50 0.12 1 100 1 0 0 heal|throwable|rock\n"
          + "rock 0.40 0.60 1 100 1 0 0 -\ncamera 0.80 0.10 1 100 0 0 0 -\npause 0.08 0.08 1 100 0 0 0 -\n"
          + "detonate 0.66 0.15 1 100 1 1 0 -\ngyro 0.30 0.10 1 100 1 1 0 -\nassist 0.38 0.10 1 100 1 1 0 -\n"
          + "menu 0.96 0.08 1 100 0 0 0 -\n",
      "v1\nstick 0.15 0.68 1.1 100 0 0 0 -\nfire 0.86 0.58 1.3 100 1 0 0 -\naim 0.72 0.82 1 100 1 0 0 -\n"
          + "jump 0.93 0.78 1 100 1 0 0 -\ncrouch 0.93 0.32 1 100 1 0 0 -\nreload 0.70 0.58 1.1 100 1 0 0 -\n"
          + "switch 0.80 0.30 1 100 1 0 0 -\ngrenade 0.62 0.40 1.1 100 1 0 0 -\naction 0.52 0.72 1 100 1 0 0 -\n"
          + "sprint 0.15 0.36 1 100 1 0 0 -\nwheel 0.46 0.12 1 100 1 0 0 heal|throwable\n"
          + "rock 0.40 0.58 1 100 1 0 0 -\ndetonate 0.62 0.16 1 100 1 0 0 -\ncamera 0.78 0.10 1 100 0 0 0 -\n"
          + "pause 0.08 0.08 1 100 0 0 0 -\nmenu 0.96 0.08 1 100 0 0 0 -\n",
      "v1\nstick 0.17 0.72 1 80 0 0 0 -\nfire 0.87 0.64 1 80 0 0 0 -\naim 0.76 0.82 0.9 80 0 0 0 -\n"
          + "jump 0.92 0.88 0.9 80 0 0 0 -\ncrouch 0.92 0.42 0.9 80 0 0 0 -\nreload 0.70 0.62 0.9 80 0 0 0 -\n"
          + "switch 0.82 0.30 0.9 80 0 0 0 -\ngrenade 0.50 0.12 0.9 80 1 0 0 -\naction 0.56 0.72 1 80 1 0 0 -\n"
          + "sprint 0.17 0.40 0.9 80 0 0 0 -\nwheel 0.60 0.12 1 80 1 0 0 heal|throwable|rock\n"
          + "rock 0.42 0.60 1 80 1 0 0 -\npause 0.08 0.08 1 80 0 0 0 -\nmenu 0.96 0.08 1 80 0 0 0 -\n",
      "v1\nstick 0.16 0.70 1 100 0 0 0 -\nfire 0.90 0.56 1.1 100 1 0 0 -\naim 0.78 0.74 1.2 100 1 0 0 -\n"
          + "jump 0.93 0.88 0.9 100 1 0 0 -\ncrouch 0.66 0.84 1 100 1 0 0 -\nreload 0.66 0.56 1 100 1 0 0 -\n"
          + "switch 0.92 0.32 1 100 1 0 0 -\ngrenade 0.78 0.36 1 100 1 0 0 -\naction 0.54 0.70 1 100 1 0 0 -\n"
          + "sprint 0.16 0.38 1 100 1 0 0 -\nwheel 0.50 0.12 1 100 1 0 0 heal|throwable|rock\n"
          + "rock 0.42 0.58 1 100 1 0 0 -\ngyro 0.34 0.10 1 100 1 0 0 -\npause 0.08 0.08 1 100 0 0 0 -\n"
          + "menu 0.96 0.08 1 100 0 0 0 -\n"};

  /**
   * FILL and ON_FILL carry their own alpha, which drawCtl scales by the button alpha; INK and
   * ACCENT are opaque.
   */
  private static final int ACCENT = 0xFFF39A3C, INK = 0xFFFFFFFF, FILL = 0x8C15130B, ON_FILL = 0xCCF39A3C;

  /** Одна кнопка раскладки. */
  private static final class Ctl {
    /**
     * kind must be one of KINDS, x and y are fractions of the view size, size multiplies the base
     * diameter, opac is a percent, and contents is a |-separated item list for wheel buttons or -
     * for none.
     */
    String kind = "fire";
    float x, y, size = 1f;
    int opac = 100;
    boolean label, hidden, copy;
    String contents = "-";
    /**
     * Linear search; read() drops lines whose kind gives -1, and the other places that add buttons
     * take the kind from KINDS or from an existing button, so every Ctl in ctls has a valid index
     * into the parallel arrays.
     */
    int kindIndex() { for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return i; return -1; }
  }

  /** Палец: на какой кнопке начал и где был в прошлый раз. */
  private static final class Track {
    /**
     * lastX/lastY hold the latest finger position; baseX/baseY hold the stick origin or the editor
     * drag start; smX/smY hold the smoothed look delta; fromX/fromY hold the button centre when an
     * edit drag began; downAt feeds the 350 ms wheel hold; moved marks an edit drag past touch
     * slop.
     */
    Ctl c; float lastX, lastY, baseX, baseY, smX, smY, fromX, fromY; long downAt; boolean moved;
  }

  /**
   * live is forced off in preview, so a preview never sends input, reads settings or polls the
   * engine.
   */
  private final boolean live, preview;
  private final int scheme;
  /**
   * lookSens scales finger look, btnScale multiplies every radius and btnAlpha multiplies every
   * button's opacity.
   */
  private final float lookSens, btnScale, btnAlpha;
  /**
   * Later entries are drawn on top and hit() searches from the end, so the topmost button wins an
   * overlap.
   */
  private final List<Ctl> ctls = new ArrayList<>();
  /**
   * Pointer id to track; in play there is one entry per finger down, in the editor only the first
   * finger's.
   */
  private final Map<Integer, Track> tracks = new HashMap<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * shortSide is the smaller display side in pixels, at least 1 so the division in radius() stays
   * finite.
   */
  private final float density, shortSide;

  /**
   * Owner hooks: the scheme was switched, the settings panel is wanted, the editor was closed.
   */
  private Runnable onSchemeChange, onOpenPanel, onEditEnd;
  private Bitmap backdrop;

  // настройки (только живой режим)
  private SharedPreferences prefs;
  /**
   * Read once by readPrefs at construction; gyroOn and assistOn also flip at runtime from their
   * buttons.
   */
  private boolean fireLook, aimLook, joyStatic, actionAlways, vibro, holdRefire, edgeSprint, runLockIcon,
      aimHold, gyroOn, gyroAlways, gyroInvY, assistOn, thirdPerson;
  private float lookSmooth, gyroSens, assistStr, edgeLen;
  /**
   * Each flag is false unless the current scheme is the one it belongs to (2, 3 or 4) and its
   * preference is on.
   */
  private boolean shturmTarget, shturmReturn, shturmCard, prizrakFade, prizrakCurtain, strelokRelease,
      strelokWalk, strelokGyro;

  // состояние игры
  private int mask;                 // BUTTON_PRIMARY огонь, BUTTON_SECONDARY прицел
  /**
   * aimOn and sprintOn are button toggles; sprintLock is sprint turned on by pushing the stick
   * past edgeLen; curtainOpen shows the wheel buttons while the curtain feature is on.
   */
  private boolean aimOn, sprintOn, sprintLock, inPlay, curtainOpen;
  /**
   * Copied from the engine HUD by poll every 100 ms; a non-empty actionPrompt makes the action
   * button show.
   */
  private String actionPrompt = "", slot = "", ammo = "", mag = "";
  private String returnSlot = "";   // оружие до гранаты, для «Ствол назад после гранаты»
  /**
   * Also refreshed by poll: QTE running, rock wanted, weapon zoom and the engine's sprint bit.
   */
  private boolean qte, rock, zoom, sprinting;
  /**
   * Item counts from the engine, in the same order as the joined wheel lists sendItemLists sends.
   */
  private int[] counts;
  /**
   * Uptime of the latest play touch; the scheme 3 fade starts 4 s after it.
   */
  private long lastTouch;
  private Track wheelTrack;         // удержание «Предметов» открывает круг
  /**
   * Set while drawing; down() tests touches against the rectangle from the last frame.
   */
  private final Rect curtainTab = new Rect();

  // редактор
  private boolean editing, snap = true;
  private ControlsEditBar bar;
  private Ctl sel;
  /**
   * Serialized layout taken at editor start, restored by endEdit(false).
   */
  private String snapshot;
  /**
   * Serialized layouts, pushed before each change and cleared when editing starts and ends.
   */
  private final ArrayDeque<String> undo = new ArrayDeque<>();
  private AlertDialog sheet;
  /**
   * Finger distance and selected size when the second finger landed; a pinchDist of 0 means no
   * pinch is active.
   */
  private float pinchDist, pinchSize;

  private SensorManager sensors;
  /**
   * Timestamp in ns of the previous gyro event; 0 makes the next event only set the baseline.
   */
  private long gyroAt;

  TouchControls(Context ctx, float lookSens, float btnScale, float btnAlpha, boolean live) {
    // Uses the stored scheme and full, non-preview behaviour.
    this(ctx, lookSens, btnScale, btnAlpha, live, scheme(ctx), false);
  }

  TouchControls(Context ctx, float lookSens, float btnScale, float btnAlpha, boolean live, int scheme,
                boolean preview) {
    super(ctx);
    this.lookSens = lookSens; this.btnScale = btnScale; this.btnAlpha = btnAlpha;
    this.live = live && !preview; this.scheme = scheme; this.preview = preview;
    setWillNotDraw(false);
    DisplayMetrics m = getResources().getDisplayMetrics();
    density = m.density;
    shortSide = Math.max(1, Math.min(m.widthPixels, m.heightPixels));
    // Loads the scheme's file, or its defaults when the file is missing or has no usable line,
    // before anything is drawn.
    parse(readLayout(ctx, scheme));
    if (this.live) {
      // prefs stays null outside live mode; it is only used from down(), which runs only when
      // live.
      readPrefs();
      sendItemLists();
    }
  }

  private void readPrefs() {
    SharedPreferences p = prefs = AimSettings.prefs(getContext());
    fireLook = AimSettings.fireLook(p);
    aimLook = AimSettings.aimLook(p);
    gyroOn = AimSettings.gyroOn(p);
    gyroAlways = AimSettings.gyroMode(p) == AimSettings.GYRO_ALWAYS;
    gyroInvY = AimSettings.gyroInvertY(p);
    gyroSens = AimSettings.gyroSens(p);
    assistOn = AimSettings.assistOn(p);
    assistStr = AimSettings.assistStrength(p);
    // Stored as a percent; look() turns the fraction into a smoothing weight.
    lookSmooth = p.getInt(GameFiles.PREF_LOOK_SMOOTH, GameFiles.LOOK_SMOOTH_DEFAULT) / 100f;
    joyStatic = p.getBoolean("joy_static", false);
    actionAlways = p.getBoolean("action_always", false);
    vibro = p.getBoolean("vibro", false);
    holdRefire = p.getBoolean("hold_refire", true);
    edgeSprint = p.getBoolean("edge_sprint", true);
    runLockIcon = p.getBoolean("run_lock_icon", true);
    // Stored in hundredths of the stick radius: the default 145 gives 1.45, so the finger must
    // travel past 1.45 radii, upward, to lock sprint.
    edgeLen = p.getInt("edge_sprint_len", 145) / 100f;
    aimHold = p.getBoolean("aim_hold", false);
    thirdPerson = p.getBoolean("third_person", false);
    // The scheme test comes first, so other schemes keep these false whatever is stored.
    shturmTarget = scheme == 2 && p.getBoolean("f_shturm_target", true);
    shturmReturn = scheme == 2 && p.getBoolean("f_shturm_return", true);
    shturmCard = scheme == 2 && p.getBoolean("f_shturm_card", true);
    prizrakFade = scheme == 3 && p.getBoolean("f_prizrak_fade", true);
    prizrakCurtain = scheme == 3 && p.getBoolean("f_prizrak_curtain", true);
    strelokRelease = scheme == 4 && p.getBoolean("f_strelok_release", true);
    strelokWalk = scheme == 4 && p.getBoolean("f_strelok_walk", true);
    strelokGyro = scheme == 4 && p.getBoolean("f_strelok_gyro", true);
  }

  void setOnSchemeChange(Runnable r) { onSchemeChange = r; }
  void setOnOpenPanel(Runnable r) { onOpenPanel = r; }
  void setOnEditEnd(Runnable r) { onEditEnd = r; }
  /**
   * Drawn behind the buttons while editing; onDraw skips it once recycled.
   */
  void setEditBackdrop(Bitmap b) { backdrop = b; invalidate(); }

  // ── файл раскладки ───────────────────────────────────────────

  private static String readLayout(Context ctx, int scheme) {
    // Any failure, including a missing file, yields an empty string, which parse() treats as a
    // request for the defaults.
    try {
      return new String(layoutFile(ctx, scheme, false).readFully(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /* Разбор текста раскладки: пустые, с # и негодные строки пропускаются. */
  private static List<Ctl> read(String text) {
    List<Ctl> out = new ArrayList<>();
    // Each line needs at least nine whitespace-separated fields and extra fields are ignored; for
    // example fire 0.88 0.62 1 100 1 0 0 - is a fire button at 88% across and 62% down, size 1,
    // full opacity, label on, visible, not a copy, no contents. The v1 header has one field and is
    // skipped.
    for (String line : text.split("\n")) {
      String[] f = line.trim().split("\\s+");
      if (f.length < 9 || f[0].startsWith("#")) continue;
      try {
        Ctl c = new Ctl();
        c.kind = f[0];
        if (c.kindIndex() < 0) continue;
        c.x = Float.parseFloat(f[1]); c.y = Float.parseFloat(f[2]); c.size = Float.parseFloat(f[3]);
        c.opac = Integer.parseInt(f[4]);
        // A flag is true only for the exact text 1; any other value reads as false.
        c.label = "1".equals(f[5]); c.hidden = "1".equals(f[6]); c.copy = "1".equals(f[7]);
        c.contents = f[8];
        out.add(c);
      } catch (NumberFormatException ignored) {}
    }
    return out;
  }

  /* Без единой годной строки — раскладка схемы по умолчанию. */
  private void parse(String text) {
    List<Ctl> out = read(text);
    // An unknown scheme index falls back to the first entry, which is only a header and so gives
    // no buttons. ctls is refilled with new objects, so any held Ctl reference such as sel goes
    // stale.
    if (out.isEmpty()) out = read(DEFAULTS[scheme < DEFAULTS.length ? scheme : 0]);
    ctls.clear();
    ctls.addAll(out);
  }

  private String serialize() {
    // Writes the format read() expects, using Locale.ROOT so decimals always use a dot; contents
    // must stay one token without spaces to read back as one field.
    StringBuilder sb = new StringBuilder("v1\n");
    for (Ctl c : ctls) {
      sb.append(String.format(Locale.ROOT, "%s %.4f %.4f %.4f %d %d %d %d %s\n", c.kind, c.x, c.y, c.size,
          c.opac, c.label ? 1 : 0, c.hidden ? 1 : 0, c.copy ? 1 : 0, c.contents));
    }
    return sb.toString();
  }

  /**
   * On any exception the partial write is discarded through failWrite and the previous file stays;
   * nothing is reported to the caller.
   */
  private void save() {
    AtomicFile f = layoutFile(getContext(), scheme, false);
    FileOutputStream out = null;
    try {
      out = f.startWrite();
      out.write(serialize().getBytes(StandardCharsets.UTF_8));
      f.finishWrite(out);
    } catch (Exception e) {
      if (out != null) f.failWrite(out);
    }
  }

  // ── геометрия ────────────────────────────────────────────────

  /* Радиус кнопки в пикселях: свой размер × общий размер × масштаб вида к экрану. */
  private float radius(Ctl c) {
    // fit shrinks buttons when the view is smaller than the display's short side, for example a
    // 540 px tall view on a 1080 px display gives 0.5; outside preview fit is capped at 1, and
    // before layout it is 1.
    float fit = getHeight() > 0 ? Math.min(getWidth(), getHeight()) / shortSide : 1f;
    if (!preview) fit = Math.min(fit, 1f);
    return DIAMETER[c.kindIndex()] * density * c.size * btnScale * fit / 2f;
  }

  /**
   * Positions are fractions, so buttons keep their relative place when the view size changes.
   */
  private float cx(Ctl c) { return c.x * getWidth(); }
  private float cy(Ctl c) { return c.y * getHeight(); }

  /* Видна ли кнопка сейчас: в редакторе — все не скрытые, в игре — ещё и по состоянию игры. */
  private boolean shown(Ctl c) {
    if (c.hidden) return false;
    if (!live || editing) return true;
    switch (c.kind) {
      // The action button shows during a QTE, with the always-show setting, or while the engine
      // reports a prompt.
      case "action": return qte || actionAlways || !actionPrompt.isEmpty();
      case "rock": return rock;
      // Wheel buttons hide only while the curtain feature is on and the curtain is closed.
      case "wheel": return !prizrakCurtain || curtainOpen;
      default: return true;
    }
  }

  /**
   * Returns the topmost shown button whose enlarged circle contains the point; null means empty
   * space, which play treats as look area.
   */
  private Ctl hit(float x, float y) {
    for (int i = ctls.size() - 1; i >= 0; i--) {
      Ctl c = ctls.get(i);
      if (!shown(c)) continue;
      // Джойстик ловит палец и чуть за своим кругом.
      float r = radius(c) * ("stick".equals(c.kind) ? 1.5f : 1.15f);
      if (Math.hypot(x - cx(c), y - cy(c)) <= r) return c;
    }
    return null;
  }

  // ── рисование ────────────────────────────────────────────────

  @Override protected void onDraw(Canvas cv) {
    // The backdrop goes first so buttons sit on top; a live overlay outside play draws nothing.
    if (editing && backdrop != null && !backdrop.isRecycled()) drawBackdrop(cv);
    if (live && !editing && !inPlay) return;
    float fade = 1f;
    // After 4 s without a touch buttons drop to 35%; poll's invalidate keeps this updating without
    // touches.
    if (prizrakFade && !editing && SystemClock.uptimeMillis() - lastTouch > 4000) fade = 0.35f;
    for (Ctl c : ctls) {
      if (!shown(c)) continue;
      // Example: btnAlpha 0.8 and opac 50 without fade give round(255 × 0.4) = 102; the editor
      // raises anything under 160 to 160 so faint buttons stay findable.
      int alpha = Math.round(255 * Math.min(1f, btnAlpha * c.opac / 100f * fade));
      if (editing) alpha = Math.max(alpha, 160);
      drawCtl(cv, c, alpha);
    }
    if (live && !editing) drawPlayExtras(cv);
  }

  private void drawBackdrop(Canvas cv) {
    float s = Math.max(getWidth() / (float) backdrop.getWidth(), getHeight() / (float) backdrop.getHeight());
    float w = backdrop.getWidth() * s, h = backdrop.getHeight() * s;
    RectF dst = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    cv.drawBitmap(backdrop, null, dst, null);
    cv.drawColor(0x66000000);
  }

  private void drawCtl(Canvas cv, Ctl c, int alpha) {
    float x = cx(c), y = cy(c), r = radius(c);
    boolean pressed = false;
    Track stick = null;
    // A button counts as pressed when any track started on it; for the stick the last such track
    // places the knob.
    for (Track t : tracks.values()) if (t.c == c) { pressed = true; stick = t; }
    // Aim also lights while the weapon zooms, and sprint while the engine reports sprinting.
    boolean on = "aim".equals(c.kind) && (aimOn || zoom) || "sprint".equals(c.kind) && (sprintOn || sprinting)
        || "gyro".equals(c.kind) && gyroOn || "assist".equals(c.kind) && assistOn;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(pressed && !"stick".equals(c.kind) || on ? ON_FILL : FILL);
    // Scales the fill colour's own alpha by the button alpha, so a full-alpha button keeps the
    // fill's built-in transparency.
    paint.setAlpha(alpha * (paint.getColor() >>> 24) / 255);
    cv.drawCircle(x, y, r, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2 * density);
    paint.setColor(on ? ACCENT : INK);
    paint.setAlpha(alpha);
    cv.drawCircle(x, y, r, paint);
    if ("stick".equals(c.kind)) {
      // Ручка джойстика: под пальцем, но не дальше края.
      float kx = x, ky = y;
      if (stick != null) {
        float dx = stick.lastX - stick.baseX, dy = stick.lastY - stick.baseY;
        // The knob offset is clamped to the ring: a finger 2r from the origin gives k = 0.5, so
        // the knob sits on the edge.
        float d = (float) Math.hypot(dx, dy), k = d > r ? r / d : 1f;
        kx = x + dx * k; ky = y + dy * k;
      }
      paint.setStyle(Paint.Style.FILL);
      cv.drawCircle(kx, ky, r * 0.42f, paint);
      // Dot above the stick while sprint is locked by the stick or reported by the engine.
      if (runLockIcon && live && (sprintLock || sprinting)) {
        paint.setColor(ACCENT);
        cv.drawCircle(x, y - r * 1.25f, r * 0.14f, paint);
      }
    } else {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(INK);
      paint.setAlpha(alpha);
      paint.setTextAlign(Paint.Align.CENTER);
      String t = c.label ? CAPTIONS[c.kindIndex()] : GLYPHS[c.kindIndex()];
      // Captions take 30% of the radius but at least 6 dp, glyphs 80%; text wider than 1.8 radii
      // is then shrunk, so 200 px of text on r = 100 is scaled by 0.9.
      paint.setTextSize(c.label ? Math.max(6 * density, r * 0.30f) : r * 0.8f);
      float tw = paint.measureText(t);
      if (tw > r * 1.8f) paint.setTextSize(paint.getTextSize() * r * 1.8f / tw);
      cv.drawText(t, x, y + paint.getTextSize() * 0.35f, paint);
    }
    if (editing && c == sel) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3 * density);
      paint.setColor(SCHEME_COLORS[scheme]);
      cv.drawCircle(x, y, r + 5 * density, paint);
    }
  }

  /* Счётчики предметов, круг предметов, карточка патронов, язычок шторки. */
  private void drawPlayExtras(Canvas cv) {
    // k walks counts in the same concatenated order sendItemLists uses, so each wheel shows the
    // count of its first entry; hidden wheels still advance k, as they are in the sent list too.
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.CENTER);
    int k = 0;
    for (Ctl c : ctls) {
      if (!"wheel".equals(c.kind)) continue;
      String[] entries = c.contents.split("\\|");
      if (counts != null && shown(c) && k < counts.length) {
        paint.setColor(ACCENT);
        paint.setTextSize(11 * density);
        cv.drawText(String.valueOf(counts[k]), cx(c) + radius(c), cy(c) - radius(c), paint);
      }
      // Only the wheel held open by wheelTrack shows its entry spots.
      if (wheelTrack != null && wheelTrack.c == c) {
        for (int i = 0; i < entries.length; i++) {
          float[] p = wheelSpot(c, i, entries.length);
          paint.setColor(ON_FILL);
          cv.drawCircle(p[0], p[1], radius(c) * 0.6f, paint);
          paint.setColor(INK);
          paint.setTextSize(10 * density);
          cv.drawText(itemTitle(entries[i]), p[0], p[1] + 4 * density, paint);
        }
      }
      k += entries.length;
    }
    if (shturmCard && !ammo.isEmpty()) {
      paint.setColor(FILL);
      RectF card = ammoCard();
      cv.drawRoundRect(card, 6 * density, 6 * density, paint);
      paint.setColor(INK);
      paint.setTextSize(13 * density);
      cv.drawText(ammo + " / " + mag, card.centerX(), card.centerY() + 5 * density, paint);
    }
    if (prizrakCurtain) {
      // An 80 dp by 14 dp tab centred on the top edge, stored for down() to hit-test.
      curtainTab.set(getWidth() / 2 - Math.round(40 * density), 0, getWidth() / 2 + Math.round(40 * density),
          Math.round(14 * density));
      paint.setColor(curtainOpen ? ON_FILL : FILL);
      cv.drawRect(curtainTab, paint);
    }
  }

  /**
   * A 100 dp by 32 dp card, 20 dp from the right edge and 12 dp from the bottom.
   */
  private RectF ammoCard() {
    return new RectF(getWidth() - 120 * density, getHeight() - 44 * density, getWidth() - 20 * density,
        getHeight() - 12 * density);
  }

  /**
   * Spot i of n lies 2.2 radii from the centre, starting straight below (y grows downward) and
   * going clockwise on screen; with n = 3 the angles are 90°, 210° and 330°.
   */
  private float[] wheelSpot(Ctl c, int i, int n) {
    double a = Math.PI / 2 + 2 * Math.PI * i / n;
    float d = radius(c) * 2.2f;
    return new float[]{cx(c) + (float) Math.cos(a) * d, cy(c) + (float) Math.sin(a) * d};
  }

  private static String itemTitle(String word) {
    for (int i = 0; i < ITEMS.length; i++) if (ITEMS[i].equals(word)) return ITEM_TITLES[i];
    return word;
  }

  // ── касания ──────────────────────────────────────────────────

  @Override public boolean onTouchEvent(MotionEvent e) {
    // Preview never takes touches, the editor takes all of them, and a non-live overlay lets them
    // pass.
    if (preview) return false;
    if (editing) { editTouch(e); return true; }
    if (!live) return false;
    if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
    // Вне игры касания принадлежат курсору меню движка.
    if (GameActivity.nativeMenuState() != 2) {
      // Leaving play drops held input once; returning false leaves the touch unconsumed.
      if (inPlay || !tracks.isEmpty()) { inPlay = false; releaseAll(); }
      return false;
    }
    inPlay = true;
    lastTouch = SystemClock.uptimeMillis();
    int act = e.getActionMasked(), idx = e.getActionIndex();
    switch (act) {
      case MotionEvent.ACTION_DOWN:
        // Новое касание: прежние пальцы забываем, переключатели (прицел, бег) остаются.
        tracks.clear();
        wheelTrack = null;
        // fall through
      case MotionEvent.ACTION_POINTER_DOWN:
        down(e.getPointerId(idx), e.getX(idx), e.getY(idx));
        break;
      case MotionEvent.ACTION_MOVE:
        // Every finger is updated on each move event, not only the one at the action index.
        for (int i = 0; i < e.getPointerCount(); i++) move(e.getPointerId(i), e.getX(i), e.getY(i));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        up(e.getPointerId(idx), e.getX(idx), e.getY(idx));
        break;
    }
    invalidate();
    return true;
  }

  private void down(int id, float x, float y) {
    // The curtain tab and ammo card take the touch without creating a track, so later moves and
    // the release of that pointer are ignored.
    if (prizrakCurtain && curtainTab.contains((int) x, (int) y)) { curtainOpen = !curtainOpen; return; }
    if (shturmCard && !ammo.isEmpty() && ammoCard().contains(x, y)) {
      // A press and release of R, the same key the reload button sends.
      Fc3Input.key(KeyEvent.KEYCODE_R, true);
      Fc3Input.key(KeyEvent.KEYCODE_R, false);
      return;
    }
    Track t = new Track();
    t.c = hit(x, y);
    t.lastX = t.baseX = x; t.lastY = t.baseY = y;
    t.downAt = SystemClock.uptimeMillis();
    tracks.put(id, t);
    // Empty space keeps a track with no button, which move() turns into look input.
    if (t.c == null) return;
    if (vibro) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    switch (t.c.kind) {
      case "stick":
        // Touching the stick clears an edge-sprint lock.
        if (sprintLock) { sprintLock = false; Fc3Input.sprint(false); }
        // A static stick measures from the button centre and sends input at once; otherwise the
        // touch point becomes the origin and the first move sends.
        if (joyStatic) { t.baseX = cx(t.c); t.baseY = cy(t.c); stick(t); }
        break;
      case "fire":
        // During a QTE fire only taps the QTE; with release firing the press sends nothing and the
        // shot happens in up().
        if (GameActivity.qteActive()) { Fc3Input.qteTap(); break; }
        if (shturmTarget) GameActivity.nativeSetAimAssist(1f);
        if (strelokRelease) break;
        setMask(mask | MotionEvent.BUTTON_PRIMARY);
        // Repeat firing starts 120 ms after the press and runs while the fire bit stays set.
        if (holdRefire) postDelayed(refire, 120);
        break;
      case "aim":
        // In hold mode each press turns aim on; otherwise each press toggles it.
        setAim(aimHold || !aimOn);
        break;
      case "action":
        if (GameActivity.qteActive()) Fc3Input.qteTap(); else Fc3Input.key(KeyEvent.KEYCODE_F, true);
        break;
      case "grenade":
        // Remembers the current weapon slot so up() can switch back after the grenade.
        returnSlot = slot;
        Fc3Input.key(KeyEvent.KEYCODE_4, true);
        break;
      case "sprint":
        sprintOn = !sprintOn;
        Fc3Input.sprint(sprintOn);
        break;
      case "rock": Fc3Input.command("rock"); break;
      case "gyro":
        gyroOn = !gyroOn;
        // Runtime toggles are written to the shared settings with a synchronous commit.
        prefs.edit().putBoolean("gyro_on", gyroOn).commit();
        updateGyro();
        break;
      case "assist":
        assistOn = !assistOn;
        prefs.edit().putBoolean("assist_on", assistOn).commit();
        GameActivity.nativeSetAimAssist(assistOn ? assistStr : 0f);
        break;
      // menu acts on release and wheel on release or hold, so pressing them does nothing.
      case "menu": break;
      case "wheel": break;
      default:
        int kc = keyOf(t.c.kind);
        if (kc != 0) Fc3Input.key(kc, true);
    }
  }

  /**
   * Kinds that act as plain held keys; 0 for kinds handled in their own cases.
   */
  private static int keyOf(String kind) {
    switch (kind) {
      case "jump": return KeyEvent.KEYCODE_SPACE;
      case "crouch": return KeyEvent.KEYCODE_CTRL_LEFT;
      case "reload": return KeyEvent.KEYCODE_R;
      case "switch": return KeyEvent.KEYCODE_Y;
      case "pause": return KeyEvent.KEYCODE_ESCAPE;
      case "camera": return KeyEvent.KEYCODE_5;
      case "detonate": return KeyEvent.KEYCODE_V;
      default: return 0;
    }
  }

  private void move(int id, float x, float y) {
    Track t = tracks.get(id);
    if (t == null) return;
    // Deltas are measured from this finger's previous event, not from where it landed.
    float dx = x - t.lastX, dy = y - t.lastY;
    t.lastX = x; t.lastY = y;
    if (t.c == null) { look(t, dx, dy); return; }
    switch (t.c.kind) {
      case "stick": stick(t); break;
      // Fire and aim fingers also drag the view when their settings allow.
      case "fire": if (fireLook) look(t, dx, dy); break;
      case "aim": if (aimLook) look(t, dx, dy); break;
    }
  }

  private void up(int id, float x, float y) {
    // Removing first makes a repeated release for the same id a no-op.
    Track t = tracks.remove(id);
    if (t == null || t.c == null) return;
    switch (t.c.kind) {
      case "stick":
        // Centres the analog input.
        Fc3Input.analog(false, 0f, 0f);
        // Отпущенный за краем джойстик оставляет бег включённым до следующего касания.
        if (!sprintLock && !sprintOn) Fc3Input.sprint(false);
        break;
      case "fire":
        removeCallbacks(refire);
        if (shturmTarget) GameActivity.nativeSetAimAssist(assistOn ? assistStr : 0f);
        // With release firing the release sets and at once clears the fire bit, giving one click;
        // otherwise only the clear happens.
        if (strelokRelease && !GameActivity.qteActive()) setMask(mask | MotionEvent.BUTTON_PRIMARY);
        setMask(mask & ~MotionEvent.BUTTON_PRIMARY);
        break;
      case "aim":
        if (aimHold) setAim(false);
        break;
      case "action": Fc3Input.key(KeyEvent.KEYCODE_F, false); break;
      case "grenade":
        Fc3Input.key(KeyEvent.KEYCODE_4, false);
        // After 800 ms, if the engine's slot differs from the one before the grenade, a slot
        // command switches back.
        if (shturmReturn && !returnSlot.isEmpty()) {
          final String back = returnSlot;
          postDelayed(() -> { if (!slot.equals(back)) Fc3Input.command("slot " + back); }, 800);
        }
        break;
      case "wheel": useWheel(t, x, y); break;
      case "menu": openPanel(); break;
      default:
        int kc = keyOf(t.c.kind);
        if (kc != 0) Fc3Input.key(kc, false);
    }
  }

  /* Касание «Предметов» — первый набор; удержание открывает круг, выбор — где палец отпущен. */
  private void useWheel(Track t, float x, float y) {
    // A quick tap uses the first entry. After a hold the wheel is open, and the pick is the spot
    // within 0.8 radii of the release point, a later spot winning; releasing away from every spot
    // uses nothing. The word - is sent as an empty item.
    String[] entries = t.c.contents.split("\\|");
    String pick = entries[0];
    if (wheelTrack == t) {
      wheelTrack = null;
      pick = null;
      for (int i = 0; i < entries.length; i++) {
        float[] p = wheelSpot(t.c, i, entries.length);
        if (Math.hypot(x - p[0], y - p[1]) <= radius(t.c) * 0.8f) pick = entries[i];
      }
    }
    if (pick != null) GameActivity.nativeUseItem("-".equals(pick) ? "" : pick);
  }

  private void stick(Track t) {
    Ctl c = t.c;
    float r = radius(c);
    // Offset in stick radii with y flipped so up is positive: 50 px right and 100 px up on r = 100
    // sends (0.5, 1.0). Values can exceed 1, which edge sprint relies on.
    float dx = (t.lastX - t.baseX) / r, dy = -(t.lastY - t.baseY) / r;
    Fc3Input.analog(true, dx, dy);
    if (edgeSprint && !sprintOn) {
      boolean past = dy > 0 && Math.hypot(dx, dy) > edgeLen;
      // Sends sprint only when the lock state changes, and not while the sprint button's toggle is
      // on.
      if (past != sprintLock) { sprintLock = past; Fc3Input.sprint(past); }
    }
  }

  /* Поворот камеры: 1 dp пальца — одна единица при 100 %, со сглаживанием. */
  private void look(Track t, float dx, float dy) {
    // k makes one dp of finger travel one unit at lookSens 1. w is the smoothing weight:
    // lookSmooth 0 gives 1 (raw delta), lookSmooth 1 gives 0.15, so each event moves the smoothed
    // value 15% toward the new delta.
    float k = lookSens / density;
    float w = 1f - lookSmooth * 0.85f;
    t.smX += (dx * k - t.smX) * w;
    t.smY += (dy * k - t.smY) * w;
    Fc3Input.look(t.smX, t.smY);
  }

  /**
   * Keeps the local mask and the engine's mouse buttons in step; every fire and aim bit change
   * goes through here.
   */
  private void setMask(int m) { mask = m; Fc3Input.mouse(mask); }

  private void setAim(boolean on) {
    aimOn = on;
    setMask(on ? mask | MotionEvent.BUTTON_SECONDARY : mask & ~MotionEvent.BUTTON_SECONDARY);
    if (strelokWalk) Fc3Input.walk(on);
    // Aim changes can turn the gyro on or off, since it may be active only while aiming.
    updateGyro();
  }

  /* Стрельба удержанием: пока огонь зажат, бит огня перезажимается. */
  private final Runnable refire = new Runnable() {
    // Stops by itself once the fire bit is cleared; otherwise sends a release and a press every
    // 120 ms so the engine sees a fresh click.
    @Override public void run() {
      if ((mask & MotionEvent.BUTTON_PRIMARY) == 0) return;
      Fc3Input.mouse(mask & ~MotionEvent.BUTTON_PRIMARY);
      Fc3Input.mouse(mask);
      postDelayed(this, 120);
    }
  };

  /**
   * Clears every track, held bit and toggle and, when live, releases everything in Fc3Input; used
   * on cancel, on leaving play, on detach and when editing starts.
   */
  void releaseAll() {
    tracks.clear();
    wheelTrack = null;
    mask = 0;
    aimOn = sprintOn = sprintLock = false;
    removeCallbacks(refire);
    if (live) Fc3Input.releaseAll();
    invalidate();
  }

  // ── опрос состояния игры ─────────────────────────────────────

  private final Runnable poll = new Runnable() {
    @Override public void run() {
      boolean play = GameActivity.nativeMenuState() == 2;
      if (play != inPlay) {
        inPlay = play;
        if (play) {
          // Entering play re-sends aim assist, camera view and wheel lists to the engine.
          GameActivity.nativeSetAimAssist(assistOn ? assistStr : 0f);
          GameActivity.nativeSetView(thirdPerson ? 1 : 0);
          sendItemLists();
        } else {
          releaseAll();
        }
      }
      // HUD text is read as four lines (prompt, ammo, magazine, slot); the -1 limit keeps empty
      // trailing lines.
      String[] h = GameActivity.nativeHudState().split("\n", -1);
      actionPrompt = h[0]; ammo = h[1]; mag = h[2]; slot = h[3];
      qte = GameActivity.qteActive();
      rock = GameActivity.rockWanted();
      zoom = GameActivity.nativeWeaponZoom() == 1;
      sprinting = (GameActivity.nativeSprintState() & 1) != 0;
      counts = GameActivity.nativeItemCounts();
      // Удержание «Предметов» дольше 350 мс открывает круг.
      for (Track t : tracks.values()) {
        // Only one wheel opens at a time; the first held track found takes it.
        if (t.c != null && "wheel".equals(t.c.kind) && wheelTrack == null
            && SystemClock.uptimeMillis() - t.downAt > 350) wheelTrack = t;
      }
      invalidate();
      // Reposts itself every 100 ms until stopPlay removes it.
      postDelayed(this, 100);
    }
  };

  /**
   * Joins the entries of every wheel button in layout order, hidden ones included, sending - as an
   * empty entry; wheels heal|throwable and rock give heal|throwable|rock, and the engine's counts
   * follow that order.
   */
  private void sendItemLists() {
    StringBuilder sb = new StringBuilder();
    for (Ctl c : ctls) {
      if (!"wheel".equals(c.kind)) continue;
      for (String entry : c.contents.split("\\|")) {
        if (sb.length() > 0) sb.append('|');
        sb.append("-".equals(entry) ? "" : entry);
      }
    }
    GameActivity.nativeSetItemLists(sb.toString());
  }

  private void startPlay() {
    // Removing first keeps a single poll loop when this runs twice.
    if (!live || editing || !isAttachedToWindow()) return;
    removeCallbacks(poll);
    post(poll);
    updateGyro();
  }

  private void stopPlay() {
    removeCallbacks(poll);
    if (sensors != null) sensors.unregisterListener(gyro);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startPlay();
  }

  @Override protected void onDetachedFromWindow() {
    // Stops polling and the gyro, then releases input so nothing stays pressed after the view
    // leaves.
    stopPlay();
    releaseAll();
    super.onDetachedFromWindow();
  }

  // ── гироскоп ─────────────────────────────────────────────────

  private void updateGyro() {
    // Always unregisters first and registers again only when the conditions hold, so calling it
    // after any toggle leaves at most one registration.
    if (!live) return;
    if (sensors == null) sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    if (sensors == null) return;
    sensors.unregisterListener(gyro);
    Sensor s = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    if (s != null && !editing && isAttachedToWindow() && (gyroOn || strelokGyro)) {
      gyroAt = 0;
      sensors.registerListener(gyro, s, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  private final SensorEventListener gyro = new SensorEventListener() {
    @Override public void onSensorChanged(SensorEvent ev) {
      long at = ev.timestamp;
      // The first event after registration only sets the baseline; gaps over 0.2 s are dropped so
      // a pause does not cause a jump.
      float dt = gyroAt == 0 ? 0 : (at - gyroAt) / 1e9f;
      gyroAt = at;
      boolean aiming = aimOn || zoom;
      // Active when the setting is on and either in always-mode or aiming, or under the scheme 4
      // gyro feature while aiming.
      boolean active = gyroOn && (gyroAlways || aiming) || strelokGyro && aiming;
      if (!active || !inPlay || dt <= 0 || dt > 0.2f) return;
      // Оси телефона в положении «альбомное»: поворот вокруг x — влево/вправо, вокруг y — вверх/вниз.
      int rot = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
          .getRotation();
      // Rotation 270 flips both axes so motion matches the screen.
      float sign = rot == Surface.ROTATION_270 ? -1f : 1f;
      // Rate times dt is the angle turned, scaled by 600 × gyroSens: at gyroSens 1 and dt 0.02, a
      // 1 rad/s turn gives 12 look units.
      float k = 600f * gyroSens * dt;
      float dx = -ev.values[0] * sign * k, dy = -ev.values[1] * sign * k;
      if (gyroInvY) dy = -dy;
      Fc3Input.look(dx, dy);
    }
    @Override public void onAccuracyChanged(Sensor s, int a) {}
  };

  // ── редактор ─────────────────────────────────────────────────

  void startEdit() {
    // The snapshot is taken before any change so endEdit(false) can restore it; play input and the
    // gyro stop, and a GameActivity host gets overlayTouchable(true).
    if (preview || editing) return;
    releaseAll();
    snapshot = serialize();
    undo.clear();
    sel = null;
    editing = true;
    if (live && getContext() instanceof GameActivity) ((GameActivity) getContext()).overlayTouchable(true);
    stopPlay();
    bar = new ControlsEditBar(getContext(), this);
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    invalidate();
  }

  boolean isEditing() { return editing; }

  void openSheet(boolean show) {
    if (show) chooseButtons();
    else if (sheet != null) { sheet.dismiss(); sheet = null; }
  }

  /**
   * Writes the edited layout or re-parses the snapshot, then leaves the editor and notifies the
   * owner.
   */
  void endEdit(boolean save) {
    if (!editing) return;
    if (save) save(); else parse(snapshot);
    leaveEdit();
    if (onEditEnd != null) onEditEnd.run();
  }

  /**
   * Does nothing without a handler; from the editor, edits are saved before the panel opens.
   */
  void openPanel() {
    if (onOpenPanel == null) return;
    if (editing) { save(); leaveEdit(); }
    onOpenPanel.run();
  }

  boolean canOpenPanel() { return onOpenPanel != null; }

  /**
   * In live mode wheel lists are re-sent, since contents may have changed, and polling restarts.
   */
  private void leaveEdit() {
    if (sheet != null) { sheet.dismiss(); sheet = null; }
    removeView(bar);
    bar = null;
    sel = null;
    undo.clear();
    editing = false;
    if (live) {
      if (getContext() instanceof GameActivity) ((GameActivity) getContext()).overlayTouchable(false);
      sendItemLists();
      startPlay();
    }
    invalidate();
  }

  /**
   * Refreshes the bar's view of the selection and redraws; called after every layout change.
   */
  private void changed() {
    if (bar != null) bar.update();
    invalidate();
  }

  /**
   * Called before a change, so popping restores the state just before it.
   */
  private void pushUndo() { undo.push(serialize()); }

  /**
   * The first finger selects and drags; a second finger pinches the selected button's size.
   */
  private void editTouch(MotionEvent e) {
    int act = e.getActionMasked();
    if (act == MotionEvent.ACTION_DOWN) {
      Ctl c = hit(e.getX(), e.getY());
      sel = c;
      tracks.clear();
      Track t = new Track();
      // Records where the finger landed and where the button was, so the drag follows the finger's
      // offset.
      t.c = c; t.baseX = e.getX(); t.baseY = e.getY();
      if (c != null) { t.fromX = cx(c); t.fromY = cy(c); }
      tracks.put(e.getPointerId(0), t);
      changed();
    } else if (act == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2 && sel != null) {
      // One undo entry per pinch, pushed when the second finger lands.
      pushUndo();
      pinchDist = Math.max(1f, (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)));
      pinchSize = sel.size;
      changed();
    } else if (act == MotionEvent.ACTION_MOVE && sel != null) {
      if (e.getPointerCount() >= 2 && pinchDist > 0) {
        float d = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        // Fingers starting 100 px apart at size 1 and spreading to 150 px give size 1.5, clamped
        // to 0.5–2.5.
        sel.size = clampSize(pinchSize * d / pinchDist);
        changed();
        return;
      }
      Track t = tracks.get(e.getPointerId(0));
      // Only the track that started on the selected button drags it; width 0 means the view is not
      // laid out yet.
      if (t == null || t.c != sel || getWidth() == 0) return;
      // Undo is pushed once, when the drag first passes touch slop, so a tap that only selects
      // adds no entry.
      if (!t.moved && Math.hypot(e.getX() - t.baseX, e.getY() - t.baseY)
          > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
        t.moved = true;
        pushUndo();
      }
      if (!t.moved) return;
      // От места кнопки при касании плюс путь пальца: прилипание не копится от шага к шагу.
      float nx = t.fromX + e.getX() - t.baseX, ny = t.fromY + e.getY() - t.baseY;
      // Clamped so a button centre cannot leave the view.
      sel.x = Math.max(0f, Math.min(1f, nx / getWidth()));
      sel.y = Math.max(0f, Math.min(1f, ny / getHeight()));
      if (snap) snapSelected();
      changed();
    } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
      tracks.clear();
      // Resetting pinchDist ends any pinch.
      pinchDist = 0;
      changed();
    } else if (act == MotionEvent.ACTION_POINTER_UP) {
      pinchDist = 0;
    }
  }

  /* Прилипание к краям экрана и к центрам и краям соседей в пределах 8 dp. */
  private void snapSelected() {
    // Screen edges are tried first, then each other visible button's centre and edge-to-edge
    // positions, per axis; the first target within 8 dp wins and an already snapped axis is left
    // alone.
    float th = 8 * density, r = radius(sel);
    float x = cx(sel), y = cy(sel);
    float[] xs = {r, getWidth() - r}, ys = {r, getHeight() - r};
    float bx = snapTo(x, xs, th), by = snapTo(y, ys, th);
    for (Ctl c : ctls) {
      if (c == sel || c.hidden) continue;
      float rc = radius(c);
      float[] nx = {cx(c), cx(c) - rc - r, cx(c) + rc + r}, ny = {cy(c), cy(c) - rc - r, cy(c) + rc + r};
      if (bx == x) bx = snapTo(x, nx, th);
      if (by == y) by = snapTo(y, ny, th);
    }
    sel.x = bx / getWidth();
    sel.y = by / getHeight();
  }

  private static float snapTo(float v, float[] targets, float th) {
    // First target within th in array order; otherwise v is returned unchanged.
    for (float t : targets) if (Math.abs(v - t) <= th) return t;
    return v;
  }

  private static float clampSize(float s) { return Math.max(0.5f, Math.min(2.5f, s)); }

  // ── запросы панели редактора ─────────────────────────────────

  String selectedInfo() { return sel == null ? null : CAPTIONS[sel.kindIndex()]; }
  /**
   * Read by ControlsEditBar to show its state; neutral values come back when nothing is selected.
   */
  int selectedSizePct() { return sel == null ? 0 : Math.round(sel.size * 100); }
  /**
   * The stick can only be resized and moved; the stick and menu cannot be copied or hidden.
   */
  boolean canTuneSelected() { return sel != null && !"stick".equals(sel.kind); }
  int selectedOpacity() { return sel == null ? 100 : sel.opac; }
  boolean selectedLabel() { return sel != null && sel.label; }
  boolean canCopySelected() { return canTuneSelected() && !"menu".equals(sel.kind); }
  boolean selectedIsCopy() { return sel != null && sel.copy; }
  boolean canHideSelected() { return canCopySelected(); }
  boolean selectedHasContents() { return sel != null && "wheel".equals(sel.kind); }
  boolean canUndo() { return !undo.isEmpty(); }
  boolean snapEnabled() { return snap; }

  // ── команды панели редактора ─────────────────────────────────

  void resizeSelected(float f) {
    // Applies to any selection, the stick included.
    if (sel == null) return;
    pushUndo();
    sel.size = clampSize(sel.size * f);
    changed();
  }

  void cycleSelectedOpacity() {
    if (!canTuneSelected()) return;
    pushUndo();
    // Cycles 100 → 75 → 50 → 25 → 100; other values step to the next lower mark, so 80 becomes 75
    // and 30 becomes 25.
    sel.opac = sel.opac > 75 ? 75 : sel.opac > 50 ? 50 : sel.opac > 25 ? 25 : 100;
    changed();
  }

  void toggleSelectedLabel() {
    if (!canTuneSelected()) return;
    pushUndo();
    sel.label = !sel.label;
    changed();
  }

  void copySelected() {
    if (!canCopySelected()) return;
    pushUndo();
    Ctl c = new Ctl();
    c.kind = sel.kind; c.size = sel.size; c.opac = sel.opac; c.label = sel.label; c.contents = sel.contents;
    c.copy = true;
    // The copy sits 5% right and down, capped at the edge, and is marked copy so hiding removes
    // it.
    c.x = Math.min(1f, sel.x + 0.05f);
    c.y = Math.min(1f, sel.y + 0.05f);
    ctls.add(c);
    sel = c;
    changed();
  }

  void hideSelected() {
    if (!canHideSelected()) return;
    pushUndo();
    // Originals are only hidden so showKind can bring them back in place.
    if (sel.copy) ctls.remove(sel); else sel.hidden = true;
    sel = null;
    changed();
  }

  void toggleSnap() { snap = !snap; }

  void undoEdit() {
    if (undo.isEmpty()) return;
    // parse builds new objects, so the selection is restored by list position and cleared if the
    // list got shorter.
    int at = sel == null ? -1 : ctls.indexOf(sel);
    parse(undo.pop());
    sel = at >= 0 && at < ctls.size() ? ctls.get(at) : null;
    changed();
  }

  void resetLayout() {
    pushUndo();
    // Empty text loads the scheme defaults; the file changes only when the editor saves.
    parse("");
    sel = null;
    changed();
  }

  /* «Что внутри»: какие предметы лежат в круге выбранной кнопки. */
  void chooseSelectedContents() {
    // Boxes live in on[] and the layout changes only on Done, with an undo entry; words not in
    // ITEMS are dropped, and an empty choice stores heal so the wheel keeps one entry.
    if (!selectedHasContents()) return;
    final Ctl c = sel;
    List<String> have = Arrays.asList(c.contents.split("\\|"));
    final boolean[] on = new boolean[ITEMS.length];
    for (int i = 0; i < ITEMS.length; i++) on[i] = have.contains(ITEMS[i]);
    sheet = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Что внутри")
        .setMultiChoiceItems(ITEM_TITLES, on, (d, i, v) -> on[i] = v)
        .setPositiveButton("Готово", (d, w) -> {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < ITEMS.length; i++) if (on[i]) sb.append(sb.length() > 0 ? "|" : "").append(ITEMS[i]);
          pushUndo();
          c.contents = sb.length() > 0 ? sb.toString() : "heal";
          changed();
        })
        .setNegativeButton("Отмена", null)
        .show();
  }

  /* Каталог кнопок схемы: галочка — кнопка на экране; тут же смена схемы. */
  void chooseButtons() {
    if (!editing) return;
    final int n = KINDS.length - 2;   // «Движение» и «Настройки» убрать нельзя
    String[] names = new String[n];
    final boolean[] on = new boolean[n];
    for (int i = 0; i < n; i++) {
      // i + 1 skips the stick at index 0, and the menu, as the last kind, falls outside n.
      names[i] = CAPTIONS[i + 1];
      // A kind is checked when any visible button of it exists, copies included.
      for (Ctl c : ctls) if (c.kind.equals(KINDS[i + 1]) && !c.hidden) on[i] = true;
    }
    if (sheet != null) sheet.dismiss();
    // Each box change applies at once through showKind, with its own undo entry.
    sheet = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Кнопки на экране")
        .setMultiChoiceItems(names, on, (d, i, v) -> showKind(KINDS[i + 1], v))
        .setNeutralButton("Схема…", (d, w) -> chooseScheme())
        .setPositiveButton("Готово", null)
        .show();
  }

  private void showKind(String kind, boolean show) {
    pushUndo();
    if (!show) {
      // Backwards so removing copies keeps the remaining indices valid.
      for (int i = ctls.size() - 1; i >= 0; i--) {
        Ctl c = ctls.get(i);
        if (!c.kind.equals(kind)) continue;
        if (c.copy) ctls.remove(i); else c.hidden = true;
      }
      if (sel != null && sel.kind.equals(kind)) sel = null;
    } else {
      Ctl found = null;
      for (Ctl c : ctls) if (c.kind.equals(kind) && !c.copy) { found = c; break; }
      if (found == null) {
        // Нет в файле: берём место из раскладки по умолчанию, иначе центр экрана.
        for (Ctl c : read(DEFAULTS[Math.max(1, scheme)])) if (c.kind.equals(kind)) found = c;
        if (found == null) { found = new Ctl(); found.kind = kind; found.x = found.y = 0.5f; found.label = true; }
        ctls.add(found);
      }
      found.hidden = false;
    }
    changed();
  }

  private void chooseScheme() {
    // Scheme 0 is left out, so list index i is scheme i + 1; the current scheme is preselected.
    String[] names = new String[SCHEME_NAMES.length - 1];
    for (int i = 1; i < SCHEME_NAMES.length; i++) names[i - 1] = SCHEME_NAMES[i];
    sheet = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Схема")
        .setSingleChoiceItems(names, scheme - 1, (d, i) -> { d.dismiss(); switchScheme(i + 1); })
        .show();
  }

  /* Смена схемы из редактора: правки этой схемы сохраняются, хозяин пересобирает слой. */
  private void switchScheme(int s) {
    if (s == scheme) return;
    // Saves first so this scheme's edits persist; scheme is final here, so the owner's rebuild is
    // what shows the new layout.
    save();
    leaveEdit();
    setScheme(getContext(), s);
    if (onSchemeChange != null) onSchemeChange.run();
  }
}
