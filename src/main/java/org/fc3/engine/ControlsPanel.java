/*
 * Builds a full-screen controls window with two tabs, a scheme picker and a fine-tuning page,
 * drawn over a dimmed game frame that is also blurred on Android 12+. Each slider, switch and
 * segment writes its value straight into the "fc3_controls" SharedPreferences and then calls the
 * Host through changed. Scheme switches and layout resets go through TouchControls and
 * Host.schemeChanged. Tab bodies are built on first use, cached in schemeView and tuneView, and
 * swapped into one body container; the tune tab is discarded and rebuilt after a scheme change or
 * a settings reset. Both tabs show a TouchControls preview of the stored scheme, which
 * refreshPreviews redraws, and small custom views supply the switch, slider, underline, move icon
 * and aspect-locked preview frame.
 */
package org.fc3.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lorvolin.farcry3.UiEnglish;

/* Окно управления: вкладки «Схема» и «Тонкая настройка» над общим фоном
 * из кадра игры. */
final class ControlsPanel extends FrameLayout {
  /**
   * Callback of segment: receives the index of the tapped option.
   */
  interface IntCb { void on(int v); }
  interface BoolCb { void on(boolean v); }
  /**
   * Slider callback: v is the current value; done is true only for the release or cancel event,
   * when the value is stored.
   */
  interface SlideCb { void on(int v, boolean done); }

  /**
   * The header buttons call close (play is true only for the in-game ИГРАТЬ button), the layout
   * buttons call editLayout (openSheet false from the scheme tab, true from the tune tab), and
   * preference writes end in schemeChanged or settingsChanged.
   */
  interface Host {
    void schemeChanged();        // сменили раскладку
    void settingsChanged();      // изменили слайдер/тумблер
    void editLayout(boolean openSheet);
    void gamepad();
    void close(boolean play);
  }

  /**
   * File name looked for in the app's files directory for a captured game frame; see frameFile.
   */
  static final String FRAME_FILE = "ctrl_frame.jpg";
  static final String PREVIEW_ART = "ctrl_frame";

  private final Host host;
  /**
   * Backdrop bitmap shared by the main background and every preview; it may be null, and then
   * backdrop returns null and only the solid background colour shows.
   */
  private final Bitmap frame;
  private final SharedPreferences prefs;
  /**
   * True when opened from a running game: the header gets В МЕНЮ and ИГРАТЬ instead of ГОТОВО, and
   * the preview captions change.
   */
  private final boolean inGame;

  /**
   * Long side over short side, so it is the landscape ratio whatever the current orientation; e.g.
   * 2400×1080 gives 2.222.
   */
  private final float aspect;
  /**
   * E.g. 2400×1080 px at density 2.75 gives about 873 × 393 dp; wdp picks two or three tune
   * columns and sizes side columns, hdp sizes the scheme cards.
   */
  private final float wdp, hdp; // размеры экрана в dp

  private final FrameLayout body;
  private final TextView tabScheme, tabTune;
  /**
   * Always 0 (scheme) or 1 (fine tuning) once showTab has run.
   */
  private int tab;

  // Ключи, которые стирает «Сбросить настройки».
  private static final String[] RESET_KEYS = {
      "look_sens", "look_smooth", "fire_look",
      "gyro_on", "gyro_mode", "gyro_sens", "gyro_inv_y", "assist_on", "assist_str",
      "btn_scale", "btn_alpha", "joy_static", "action_always",
      "vibro", "hold_refire", "edge_sprint", "run_lock_icon", "edge_sprint_len",
      "lean_toggle", "aim_hold", "third_person",
      "f_shturm_target", "f_shturm_return", "f_shturm_card",
      "f_prizrak_tilt", "f_prizrak_fade", "f_prizrak_curtain",
      "f_strelok_release", "f_strelok_range", "f_strelok_walk", "f_strelok_gyro"};
  private View schemeView, tuneView;                    // тела вкладок, создаются лениво
  /**
   * One card per entry of TouchControls.SCHEME_NAMES in scheme order, including the hidden card 0,
   * so cards.get(i) is always the card of scheme i.
   */
  private final List<LinearLayout> cards = new ArrayList<>();
  /**
   * Null until the scheme tab is built; refreshPreviews skips it while null.
   */
  private FrameLayout previewBox;                       // превью справа у «Схемы»
  /**
   * Null until the tune tab is built; after tuneView is dropped it still points at the old frame
   * until the tab is built again.
   */
  private FrameLayout tunePreview;                      // превью справа у «Настройки»

  private static final int INK = 0xFF15130B, TEXT = 0xFFECE7DA, MUTE = 0xFF8F8A7A;
  private static final int DIM = 0xFFA9A391, CAP = 0xFFB9B19A;
  /**
   * CARD and LINE carry partial alpha, so cards and strokes let the dimmed backdrop show through.
   */
  private static final int ACC = 0xFFF39A3C, CARD = 0xD610100E, LINE = 0x24ECE7DA;
  private static final Typeface COND = Typeface.create("sans-serif-condensed", Typeface.BOLD);
  private static final Typeface MONO = Typeface.MONOSPACE;

  ControlsPanel(Context ctx, Host host, Bitmap frameOverride, String subtitle, boolean inGame) {
    super(ctx);
    this.host = host; this.inGame = inGame;
    this.frame = frameOverride != null ? frameOverride : gameFrame(ctx);
    // Every setting on this panel lives in this one preferences file; the row builders below read
    // and write these keys and resetSettings erases a listed subset.
    prefs = ctx.getSharedPreferences("fc3_controls", Context.MODE_MULTI_PROCESS);

    DisplayMetrics m = getResources().getDisplayMetrics();
    // The longer and shorter sides are used so the layout maths gives the same result even if the
    // panel is created in portrait.
    int long_ = Math.max(m.widthPixels, m.heightPixels);
    int short_ = Math.min(m.widthPixels, m.heightPixels);
    aspect = long_ / (float) short_;

    // Screen size in dp; it feeds cardWidth, the tune column count, the right column width and the
    // card height.
    wdp = long_ / m.density;
    hdp = short_ / m.density;

    setClickable(true); // перехватываем касания, игра не должна их получить
    setBackgroundColor(0xFF0B0B0A); // видно, только если фона нет

    // Backdrop first, then a translucent black layer, then the content column, so the frame stays
    // visible but muted behind the text.
    View bg = backdrop(true);
    if (bg != null) addView(bg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    View dim = new View(ctx);
    dim.setBackgroundColor(0xB8000000);
    addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Одна колонка: шапка и тело.
    LinearLayout col = new LinearLayout(ctx);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(18), dp(8), dp(18), dp(12));
    addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Шапка: заголовок, вкладки и кнопки.
    LinearLayout head = new LinearLayout(ctx);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout left = new LinearLayout(ctx);
    left.setOrientation(LinearLayout.HORIZONTAL);
    // Подзаголовок стоит на общей базовой линии с заголовком.
    left.setBaselineAligned(true);
    left.addView(text(UiEnglish.tr("УПРАВЛЕНИЕ"), COND, 20, TEXT, 0.20f));
    TextView sub = text(subtitle, MONO, 9.5f, MUTE, 0.16f);
    sub.setPadding(dp(10), 0, 0, 0);
    left.addView(sub);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.rightMargin = dp(30);
    head.addView(left, lp);

    tabScheme = tab(UiEnglish.tr("СХЕМА"));
    tabTune = tab(UiEnglish.tr("ТОНКАЯ НАСТРОЙКА"));
    tabScheme.setOnClickListener(v -> showTab(0));
    tabTune.setOnClickListener(v -> showTab(1));
    head.addView(tabScheme);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
    tp.leftMargin = dp(22);
    head.addView(tabTune, tp);
    // A zero-width spacer with weight 1 takes the free width and pushes the action buttons to the
    // right edge.
    head.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));

    // В МЕНЮ closes with play false and ИГРАТЬ with play true; outside a game the single ГОТОВО
    // button closes with false.
    if (inGame) {
      TextView toMenu = button(UiEnglish.tr("В МЕНЮ"), false);
      toMenu.setOnClickListener(v -> host.close(false));
      head.addView(toMenu);
      TextView play = button(UiEnglish.tr("ИГРАТЬ"), true);
      play.setOnClickListener(v -> host.close(true));
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, dp(36));
      bp.leftMargin = dp(10);
      head.addView(play, bp);
    } else {
      TextView ok = button(UiEnglish.tr("ГОТОВО"), true);
      ok.setOnClickListener(v -> host.close(false));
      head.addView(ok);
    }
    col.addView(head, new LinearLayout.LayoutParams(-1, dp(46)));

    // Тело вкладки: при переключении в него кладётся тело выбранной вкладки.
    body = new FrameLayout(ctx);
    // Height 0 with weight 1 gives the body all the height left under the 46 dp header.
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, 0, 1);
    bp.topMargin = dp(8);
    col.addView(body, bp);

    // Открываем ту вкладку, что была выбрана в прошлый раз.
    showTab(prefs.getInt("ctrl_panel_tab", 0));
  }

  /* Кадр игры: сохранённый файл, иначе ресурс ctrl_frame. */
  static File frameFile(Context ctx) {
    // getExternalFilesDir returns null when shared storage is unavailable; the internal files dir
    // is used then, so the path never gets a null parent.
    File d = ctx.getExternalFilesDir(null);
    return new File(d != null ? d : ctx.getFilesDir(), FRAME_FILE);
  }
  /**
   * Returns the saved frame if it decodes, otherwise the bundled drawable, otherwise null; any
   * Throwable from decoding, out-of-memory included, is caught and treated as no image.
   */
  static Bitmap gameFrame(Context ctx) {
    File f = frameFile(ctx);
    if (f.isFile()) try {
      Bitmap b = BitmapFactory.decodeFile(f.getPath());
      if (b != null) return b;
    } catch (Throwable ig) {}
    // The drawable is looked up by name in package org.fc3.engine; getIdentifier returns 0 when no
    // such resource exists.
    int id = ctx.getResources().getIdentifier("ctrl_frame", "drawable", "org.fc3.engine");
    if (id == 0) return null;
    try { return BitmapFactory.decodeResource(ctx.getResources(), id); }
    catch (Throwable ig) { return null; }
  }

  /* Фон из кадра игры; с blur он размыт (начиная с Android 12). */
  private View backdrop(boolean blur) {
    // A missing or recycled bitmap yields no view; every caller adds the view only when it is
    // non-null.
    if (frame == null || frame.isRecycled()) return null;
    ImageView iv = new ImageView(getContext());
    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    iv.setImageBitmap(frame);
    // RenderEffect exists only from API 31 (VERSION_CODES.S); on older systems the backdrop stays
    // sharp and only the dim layer mutes it. Previews pass blur false.
    if (blur && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      iv.setRenderEffect(RenderEffect.createBlurEffect(dp(9), dp(9), Shader.TileMode.CLAMP));
    return iv;
  }

  // ══ переключение вкладок ════════════════════════════════════

  private void showTab(int t) {
    // Any stored value other than 1, e.g. a stale or corrupted index, falls back to the scheme
    // tab.
    tab = t == 1 ? 1 : 0;
    // Saved with apply, off the UI thread; the constructor reads it back so the panel reopens on
    // the same tab.
    prefs.edit().putInt("ctrl_panel_tab", tab).apply();
    styleTab(tabScheme, tab == 0);
    styleTab(tabTune, tab == 1);
    // The cached tab view must be detached before it is added again, since a View can have only
    // one parent and addView throws for a view that is still attached.
    body.removeAllViews();
    if (tab == 0) {
      // Built on first visit and reused; setting schemeView or tuneView to null forces a rebuild
      // on the next visit.
      if (schemeView == null) schemeView = buildSchemeTab();
      body.addView(schemeView);
    } else {
      if (tuneView == null) tuneView = buildTuneTab();
      body.addView(tuneView);
    }
  }

  private void styleTab(TextView v, boolean act) {
    v.setTextColor(act ? TEXT : MUTE);
    // The active tab gets a transparent fill with a 2 dp accent underline; inactive tabs have no
    // background at all.
    v.setBackground(act ? new UnderlineDrawable(0x00000000, ACC, dp(2)) : null);
  }

  // Ширина колонки карточек: 30% экрана в пределах 240–330dp.
  private float cardWidth() { return Math.max(dp(240), Math.min(dp(330), dp(wdp * 0.30f))); }

  // ══ вкладка 1: схема ════════════════════════════════════════

  private View buildSchemeTab() {
    Context ctx = getContext();
    LinearLayout tab = new LinearLayout(ctx);
    tab.setOrientation(LinearLayout.HORIZONTAL);

    // Колонка выбора схемы, высота карточки подогнана под экран.
    ScrollView cs = new ScrollView(ctx);
    cs.setVerticalScrollBarEnabled(false);
    LinearLayout list = new LinearLayout(ctx);
    list.setOrientation(LinearLayout.VERTICAL);
    // Clearing first keeps cards indexes equal to scheme indexes if the tab is ever built again.
    cards.clear();
    // Vertical space in dp not available to cards: 46 header + 8 body margin + 20 column padding
    // (8 top, 12 bottom) + 18.
    float cardH = 46 + 8 + 20 + 18; // шапка, зазор и отступы
    // Four cards share the rest, clamped to 50–76 dp; e.g. hdp 393 gives (393 − 92) / 4 = 75.25,
    // rounded to 75, while hdp 500 is capped at 76.
    int cardFull = Math.round(Math.max(50, Math.min(76, (hdp - cardH) / 4)));
    int cur = TouchControls.scheme(ctx);
    for (int i = 0; i < TouchControls.SCHEME_NAMES.length; i++) {
      LinearLayout card = card(i, cardFull);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(cardFull));
      // Card 0 is hidden, so card 1 is the first visible one and gets no top margin; each later
      // card is spaced 6 dp.
      if (i > 1) lp.topMargin = dp(6);
      list.addView(card, lp);
      // Схема 0 в списке не показывается.
      if (i == 0) card.setVisibility(View.GONE);
      cards.add(card);
      // Only the scheme stored in TouchControls starts highlighted.
      styleCard(i, i == cur);
    }
    cs.addView(list);
    // Width from cardWidth: 30% of wdp kept between 240 and 330 dp, e.g. wdp 873 gives about 262
    // dp.
    tab.addView(cs, new LinearLayout.LayoutParams((int) cardWidth(), -1));

    // Справа — превью выбранной схемы и кнопки под ним.
    LinearLayout right = new LinearLayout(ctx);
    right.setOrientation(LinearLayout.VERTICAL);
    previewBox = new AspectFrame(ctx, aspect);
    rounded(previewBox, dp(8), 0x38ECE7DA);
    // The preview takes the leftover height; AspectFrame then shrinks whichever side is needed to
    // keep the screen ratio.
    right.addView(previewBox, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout leftTxt = new LinearLayout(ctx);
    leftTxt.setOrientation(LinearLayout.VERTICAL);
    leftTxt.addView(text(inGame ? UiEnglish.tr("ПРИМЕРКА НА ВАШЕЙ КАРТИНКЕ · ИГРА НА ПАУЗЕ") : UiEnglish.tr("ПРИМЕРКА СХЕМЫ"),
        MONO, 9.0f, CAP, 0.12f));
    TextView tip = text(UiEnglish.tr("СВОЯ РАСКЛАДКА У КАЖДОЙ СХЕМЫ — НЕ ПОТЕРЯЕТСЯ"), MONO, 9.0f, MUTE, 0.12f);
    tip.setPadding(0, dp(4), 0, 0);
    leftTxt.addView(tip);
    row.addView(leftTxt, new LinearLayout.LayoutParams(0, -2, 1));

    TextView reset = button(UiEnglish.tr("СБРОСИТЬ"), false);
    reset.setTextColor(CAP);
    reset.setOnClickListener(v -> {
      // Runs only on the second tap within 3 s; see confirm.
      Runnable go = () -> {
        // Удаляем файл раскладки схемы и её вариант _gs, если он отдельный.
        for (int g = 0; g < 2; g++) {
          // layoutFile yields an AtomicFile and getBaseFile is the plain file behind it. The
          // scheme is read at tap time, so the scheme selected now is reset, not the one selected
          // when the tab was built.
          File f = TouchControls.layoutFile(getContext(), TouchControls.scheme(getContext()), g == 1)
              .getBaseFile();
          // Delete results are ignored; a file that does not exist simply counts as already reset.
          if (g == 0 || f.getName().endsWith("_gs.txt")) f.delete();
        }
        // Previews redraw with the default layout before the host learns that the scheme's layout
        // changed.
        refreshPreviews();
        host.schemeChanged();
      };
      confirm(reset, UiEnglish.tr("СБРОСИТЬ"), go);
    });
    row.addView(reset);
    TextView edit = button(UiEnglish.tr("НАСТРОИТЬ РАСКЛАДКУ"), false);
    GradientDrawable ed = new GradientDrawable();
    ed.setCornerRadius(dp(6));
    ed.setColor(0xB310100E);
    ed.setStroke(dp(1.5f), ACC);
    edit.setBackground(ed);
    // MoveIcon reports its own 16 dp intrinsic size, which this call uses as the icon bounds.
    edit.setCompoundDrawablesWithIntrinsicBounds(new MoveIcon(dp(16)), null, null, null);
    edit.setCompoundDrawablePadding(dp(9));
    edit.setOnClickListener(v -> host.editLayout(false));
    LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-2, dp(40));
    elp.leftMargin = dp(10);
    row.addView(edit, elp);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
    rp.topMargin = dp(10);
    right.addView(row, rp);

    LinearLayout.LayoutParams pv = new LinearLayout.LayoutParams(0, -1, 1);
    pv.leftMargin = dp(16);
    tab.addView(right, pv);

    // Filled once at build time; later updates come through refreshPreviews.
    fillPreview(previewBox, TouchControls.scheme(ctx));
    return tab;
  }

  private LinearLayout card(final int idx, int h) {
    Context ctx = getContext();
    LinearLayout card = new LinearLayout(ctx);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(9), 0, dp(10), 0);
    card.setClickable(true);

    // Мини-превью схемы в пропорциях экрана, по высоте карточки.
    float ph = Math.max(34, h - 18);
    // Width is the preview height times the screen aspect; e.g. a 75 dp card gives height 57 and,
    // at aspect 2.222, width 127 dp.
    int pw = Math.round(aspect * ph);
    FrameLayout prev = new FrameLayout(ctx);
    rounded(prev, dp(4), 0x47ECE7DA);
    prev.setBackgroundColor(0x08FFFFFF);
    prev.addView(new TouchControls(ctx, 1, 1, .95f, false, idx, true),
        new FrameLayout.LayoutParams(-1, -1));
    card.addView(prev, new LinearLayout.LayoutParams(dp(pw), dp(ph)));

    LinearLayout txt = new LinearLayout(ctx);
    txt.setOrientation(LinearLayout.VERTICAL);
    txt.setPadding(dp(12), 0, 0, 0);
    TextView name = text(
        UiEnglish.tr(TouchControls.SCHEME_NAMES[idx]).toUpperCase(new Locale("ru")), COND, 15.5f, TEXT, 0.14f);
    LinearLayout nr = new LinearLayout(ctx);
    nr.setOrientation(LinearLayout.HORIZONTAL);
    nr.setGravity(Gravity.CENTER_VERTICAL);
    nr.addView(name);
    // Схема 1 помечена как схема по умолчанию.
    if (idx == 1) {
      TextView rl = text(UiEnglish.tr("ПО УМОЛЧ."), MONO, 8.0f, ACC, 0.10f);
      rl.setPadding(dp(8), 0, 0, 0);
      nr.addView(rl);
    }
    txt.addView(nr);
    TextView note = text(UiEnglish.tr(TouchControls.SCHEME_NOTES[idx]), Typeface.DEFAULT, 11.5f, DIM, 0);
    // The note is cut to two lines with an ellipsis so the fixed card height holds.
    note.setMaxLines(2);
    note.setEllipsize(TextUtils.TruncateAt.END);
    note.setPadding(0, dp(3), 0, 0);
    txt.addView(note);
    card.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));

    // The name view is kept in the tag so styleCard can recolour it without searching the card.
    card.setTag(name);
    card.setOnClickListener(v -> selectScheme(idx));
    return card;
  }

  private void styleCard(int i, boolean act) {
    LinearLayout card = cards.get(i);
    // SCHEME_COLORS needs an entry for every card index.
    int col = TouchControls.SCHEME_COLORS[i];
    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(dp(8));
    // Active card: the scheme colour blended toward dark by tint, a 1.5 dp stroke in the full
    // colour, and the name in lighten(colour); inactive cards use CARD, a 1 dp LINE stroke and
    // TEXT.
    gd.setColor(act ? tint(col) : CARD);
    gd.setStroke(dp(act ? 1.5f : 1), act ? col : LINE);
    card.setBackground(gd);
    ((TextView) card.getTag()).setTextColor(act ? lighten(col) : TEXT);
  }

  private void selectScheme(int idx) {
    // Tapping the already selected scheme does nothing, so the host hears of no change that did
    // not happen.
    if (idx == TouchControls.scheme(getContext())) return;
    TouchControls.setScheme(getContext(), idx);
    for (int i = 0; i < cards.size(); i++) styleCard(i, i == idx);
    tuneView = null; // набор фишек зависит от схемы — вкладку настройки пересобираем
    refreshPreviews();
    host.schemeChanged();
  }

  private void refreshPreviews() {
    // Both previews show the stored scheme, read fresh on each call.
    int sc = TouchControls.scheme(getContext());
    if (previewBox != null) fillPreview(previewBox, sc);
    if (tunePreview != null) fillPreview(tunePreview, sc);
  }

  /* Превью: фон из кадра и кнопки схемы с текущими размером и прозрачностью. */
  private void fillPreview(FrameLayout box, int scheme) {
    // Old backdrop and controls are removed first, so repeated refreshes do not stack views.
    box.removeAllViews();
    View bg = backdrop(false);
    if (bg != null) box.addView(bg, new FrameLayout.LayoutParams(-1, -1));
    // Scale is btn_scale / 100 (default 100 gives 1.0); alpha is btn_alpha / 100 but at least
    // 0.35, so e.g. the 15% slider minimum still previews at 0.35.
    box.addView(new TouchControls(getContext(), 1f,
        prefs.getInt("btn_scale", 100) / 100f,
        Math.max(0.35f, prefs.getInt("btn_alpha", 55) / 100f),
        false, scheme, true),
        new FrameLayout.LayoutParams(-1, -1));
  }

  // ══ вкладка 2: тонкая настройка ════════════════════════════

  private View buildTuneTab() {
    Context ctx = getContext();
    LinearLayout tab = new LinearLayout(ctx);
    tab.setOrientation(LinearLayout.HORIZONTAL);

    // Группы по колонкам: на широком экране три, иначе две.
    ScrollView sv = new ScrollView(ctx);
    sv.setVerticalScrollBarEnabled(false);
    LinearLayout grid = new LinearLayout(ctx);
    grid.setOrientation(LinearLayout.HORIZONTAL);

    // A long side of 980 dp or more switches to three columns; e.g. wdp 873 gives two.
    int cols = wdp >= 980 ? 3 : 2;
    List<View> groups = new ArrayList<>();
    groups.add(groupLook());
    groups.add(groupGyro());
    groups.add(groupAssist());
    groups.add(groupButtons());
    groups.add(groupMove());
    View feats = groupFeatures();
    // groupFeatures returns null for schemes without features, leaving five groups.
    if (feats != null) groups.add(feats);

    LinearLayout[] cols_ = new LinearLayout[cols];
    for (int c = 0; c < cols; c++) {
      cols_[c] = new LinearLayout(ctx);
      cols_[c].setOrientation(LinearLayout.VERTICAL);
      // Zero-width columns of equal weight split the row width evenly.
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
      if (c > 0) cp.leftMargin = dp(10);
      grid.addView(cols_[c], cp);
    }
    // Номер колонки для каждой группы по порядку.
    int[] where = cols == 3 ? new int[]{0, 0, 1, 1, 2, 2} : new int[]{0, 0, 0, 1, 1, 1};
    // Groups go to columns by where; with two columns and five groups the columns are 0,0,0,1,1.
    // Math.min puts any group past the sixth in the last listed column.
    for (int i = 0; i < groups.size(); i++) {
      LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
      LinearLayout col = cols_[where[Math.min(i, where.length - 1)]];
      // Only a group that is not first in its column gets the 10 dp gap above it.
      if (col.getChildCount() > 0) gp.topMargin = dp(10);
      col.addView(groups.get(i), gp);
    }
    sv.addView(grid);
    tab.addView(sv, new LinearLayout.LayoutParams(0, -1, 1));

    // Колонка справа: превью и дополнительные действия.
    LinearLayout right = new LinearLayout(ctx);
    right.setOrientation(LinearLayout.VERTICAL);
    tunePreview = new AspectFrame(ctx, aspect);
    rounded(tunePreview, dp(8), 0x38ECE7DA);
    // Wrap height lets AspectFrame derive the height from the column width.
    right.addView(tunePreview, new LinearLayout.LayoutParams(-1, -2));
    TextView hint = text(UiEnglish.tr("МЕНЯЕТСЯ СРАЗУ — ВИДНО НА ПРИМЕРКЕ")
        + (inGame ? UiEnglish.tr(" И В ИГРЕ") : ""), MONO, 9.0f, CAP, 0.12f);
    hint.setPadding(0, dp(7), 0, dp(8));
    right.addView(hint);

    LinearLayout act = group(UiEnglish.tr("ЕЩЁ"), null);
    TextView gp = button(UiEnglish.tr("ГЕЙМПАД И КЛАВИШИ"), false);
    gp.setGravity(Gravity.CENTER_VERTICAL);
    gp.setOnClickListener(v -> host.gamepad());
    TextView ly = button(UiEnglish.tr("КНОПКИ НА ЭКРАНЕ"), false);
    ly.setGravity(Gravity.CENTER_VERTICAL);
    ly.setOnClickListener(v -> host.editLayout(true));
    act.addView(ly, rowLp(36));
    TextView reset = button(UiEnglish.tr("СБРОСИТЬ НАСТРОЙКИ"), false);
    reset.setGravity(Gravity.CENTER_VERTICAL);
    reset.setTextColor(DIM);
    // confirm needs two taps; resetSettings runs on the second.
    reset.setOnClickListener(v -> confirm(reset, UiEnglish.tr("СБРОСИТЬ НАСТРОЙКИ"), this::resetSettings));
    act.addView(reset, rowLp(36));
    right.addView(act);
    ScrollView rsv = new ScrollView(ctx);
    rsv.setVerticalScrollBarEnabled(false);
    rsv.addView(right);
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
        dp(Math.min(300, Math.max(230, wdp * 0.30f))), -1);
    rlp.leftMargin = dp(14);
    tab.addView(rsv, rlp);
    fillPreview(tunePreview, TouchControls.scheme(ctx));
    return tab;
  }

  private void resetSettings() {
    // Only the keys in RESET_KEYS are removed; the stored tab, the chosen scheme and the layout
    // files stay as they are.
    SharedPreferences.Editor ed = prefs.edit();
    for (String k : RESET_KEYS) ed.remove(k);
    // commit writes synchronously, so the rebuilt tab below already reads the defaults.
    ed.commit();
    // Dropping the cached view and reopening tab 1 rebuilds every row from the now-default values.
    tuneView = null;
    showTab(1);
    // Previews are redrawn as well, because button size and opacity were among the reset keys.
    changed(true);
  }

  // Сообщаем хосту об изменении; превью перерисовываем, только если просили.
  private void changed(boolean preview) {
    host.settingsChanged();
    if (preview) refreshPreviews();
  }

  // ── группы ───────────────────────────────────────────────────

  private View groupLook() {
    LinearLayout g = group(UiEnglish.tr("ОБЗОР"), null);
    // Stored as an integer percent from 10 to 300, default 100.
    g.addView(slider(UiEnglish.tr("Чувствительность"), "look_sens", 10, 300, 100, "%", false));
    g.addView(slider(UiEnglish.tr("Плавность"), GameFiles.PREF_LOOK_SMOOTH, 0, 100, GameFiles.LOOK_SMOOTH_DEFAULT, "%", false));
    g.addView(switchRow(UiEnglish.tr("Огонь поворачивает камеру"), "fire_look", true));
    return g;
  }

  private View groupGyro() {
    // Сам гироскоп включается тумблером в шапке группы.
    LinearLayout g = group(UiEnglish.tr("ГИРОСКОП"), "gyro_on");
    // gyro_mode is stored as GYRO_AIM or GYRO_ALWAYS and shown as segment 0 or 1. Any stored value
    // other than GYRO_ALWAYS, including the default GYRO_AIM, selects the first option.
    g.addView(segment(new String[]{UiEnglish.tr("В ПРИЦЕЛЕ"), UiEnglish.tr("ВСЕГДА")},
        prefs.getInt("gyro_mode", AimSettings.GYRO_AIM) == AimSettings.GYRO_ALWAYS ? 1: 0,
        idx -> { prefs.edit().putInt("gyro_mode", idx == 1 ? AimSettings.GYRO_ALWAYS: AimSettings.GYRO_AIM).commit();
            // changed(false): the gyro mode does not alter the button preview, so only the host is
            // notified.
            changed(false); }));
    g.addView(slider(UiEnglish.tr("Чувствительность"), "gyro_sens", 10, 300, 100, "%", false));
    g.addView(switchRow(UiEnglish.tr("Инверсия по вертикали"), "gyro_inv_y", false));
    return g;
  }

  private View groupAssist() {
    LinearLayout g = group(UiEnglish.tr("ПОМОЩЬ В НАВЕДЕНИИ"), "assist_on");
    // Stored as a percent from 10 to 100, default 60; the slider works whether or not assist_on is
    // set.
    g.addView(slider(UiEnglish.tr("Сила"), "assist_str", 10, 100, 60, "%", false));
    return g;
  }

  private View groupButtons() {
    LinearLayout g = group(UiEnglish.tr("КНОПКИ"), null);
    // Only the size and opacity sliders pass preview = true, since these are the two values
    // fillPreview draws.
    g.addView(slider(UiEnglish.tr("Размер"), "btn_scale", 60, 160, 100, "%", true));
    g.addView(slider(UiEnglish.tr("Непрозрачность"), "btn_alpha", 15, 100, 55, "%", true));
    g.addView(switchRow(UiEnglish.tr("Джойстик на месте"), "joy_static", false));
    g.addView(switchRow(UiEnglish.tr("«Действие» всегда видно"), "action_always", false));
    g.addView(switchRow(UiEnglish.tr("Отклик вибрацией"), "vibro", false));
    return g;
  }

  private View groupMove() {
    LinearLayout g = group(UiEnglish.tr("СТРЕЛЬБА И ДВИЖЕНИЕ"), null);
    g.addView(switchRow(UiEnglish.tr("Стрельба удержанием"), "hold_refire", true));
    g.addView(switchRow(UiEnglish.tr("Бег от края джойстика"), "edge_sprint", true));
    g.addView(switchRow(UiEnglish.tr("Значок бега над джойстиком"), "run_lock_icon", true));
    // Stored as a percent from 110 to 220, default 145.
    g.addView(slider(UiEnglish.tr("Длина оттяжки для бега"), "edge_sprint_len", 110, 220, 145, "%", false));
    g.addView(switchRow(UiEnglish.tr("Наклоны без удержания"), "lean_toggle", false));
    g.addView(switchRow(UiEnglish.tr("Прицел удержанием"), "aim_hold", false));
    g.addView(switchRow(UiEnglish.tr("Вид от третьего лица"), "third_person", false));
    return g;
  }

  /* Фишки выбранной схемы, каждая со своим тумблером; у прочих схем группы нет. */
  private View groupFeatures() {
    // The group depends on the scheme at build time, which is why selectScheme discards tuneView.
    int sc = TouchControls.scheme(getContext());
    // {подпись, настройка}
    String[][] feats;
    // Schemes 2, 3 and 4 have feature switches; each entry pairs a label with its preference key,
    // and every one defaults to on.
    if (sc == 2) feats = new String[][]{{UiEnglish.tr("Огонь знает цель"), "f_shturm_target"},
        {UiEnglish.tr("Ствол назад после гранаты"), "f_shturm_return"},
        {UiEnglish.tr("Перезарядка по карточке"), "f_shturm_card"}};
    else if (sc == 3) feats = new String[][]{{UiEnglish.tr("Тает в покое"), "f_prizrak_fade"},
        {UiEnglish.tr("Наклон телефоном"), "f_prizrak_tilt"}, {UiEnglish.tr("Шторка снаряжения"), "f_prizrak_curtain"}};
    else if (sc == 4) feats = new String[][]{{UiEnglish.tr("Выстрел на отпускание"), "f_strelok_release"},
        {UiEnglish.tr("Дальномер"), "f_strelok_range"},
        {UiEnglish.tr("Тихий шаг в прицеле"), "f_strelok_walk"}, {UiEnglish.tr("Гироскоп в прицеле"), "f_strelok_gyro"}};
    else return null;
    int col = TouchControls.SCHEME_COLORS[sc];
    LinearLayout g = group(UiEnglish.tr("ФИШКИ «")
        + UiEnglish.tr(TouchControls.SCHEME_NAMES[sc]).toUpperCase(new Locale("ru")) + "»", null);
    // group always creates its background as a GradientDrawable, so only its stroke colour is
    // replaced here.
    GradientDrawable gd = (GradientDrawable) g.getBackground();
    // Keeps the scheme colour's RGB bits and sets the alpha byte to 0x8C.
    gd.setStroke(dp(1), (col & 0xFFFFFF) | 0x8C000000);
    ((TextView) g.getChildAt(0)).setTextColor(lighten(col));
    for (String[] f : feats) g.addView(switchRow(f[0], f[1], true));
    return g;
  }

  // ── примитивы ────────────────────────────────────────────────

  // Карточка группы; с toggle в шапке стоит тумблер этой настройки.
  private LinearLayout group(String head, final String toggle) {
    LinearLayout g = new LinearLayout(getContext());
    g.setOrientation(LinearLayout.VERTICAL);
    g.setPadding(dp(13), dp(10), dp(13), dp(10));
    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(dp(8));
    gd.setColor(CARD);
    gd.setStroke(dp(1), 0x1FECE7DA);
    g.setBackground(gd);

    TextView t = text(head, MONO, 9.5f, CAP, 0.20f);
    // Without a toggle key the title alone heads the group.
    if (toggle == null) { g.addView(t); return g; }

    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
    // Header switches default to off when their key is absent.
    SwitchV gs = new SwitchV(getContext(), prefs.getBoolean(toggle, false));
    gs.listener = v -> { prefs.edit().putBoolean(toggle, v).commit(); changed(false); };
    row.addView(gs, new LinearLayout.LayoutParams(dp(38), dp(22)));
    g.addView(row);
    return g;
  }

  /* Слайдер с подписью и значением; настройка пишется, когда палец отпущен. */
  private View slider(String head, String key, int min, int max, int def, String unit, boolean preview) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(0, dp(7), 0, 0);

    LinearLayout head_ = new LinearLayout(getContext());
    head_.setOrientation(LinearLayout.HORIZONTAL);
    head_.addView(text(head, Typeface.DEFAULT, 13.5f, TEXT, 0), new LinearLayout.LayoutParams(0, -2, 1));
    // A stored value out of range is clamped for display and for the slider; the clamped value is
    // written only after the user moves the slider.
    int v = Math.max(min, Math.min(max, prefs.getInt(key, def)));
    TextView val = text(v + unit, MONO, 11.5f, ACC, 0);
    head_.addView(val);
    row.addView(head_);

    SliderV sv = new SliderV(getContext(), min, max, v);
    // While dragging only the value label updates; the preference is committed and the host told
    // once, on release or cancel.
    sv.listener = (nv, done) -> {
      val.setText(nv + unit);
      if (!done) return;
      prefs.edit().putInt(key, nv).commit();
      changed(preview);
    };
    row.addView(sv, new LinearLayout.LayoutParams(-1, dp(24)));
    return row;
  }

  private View switchRow(String head, String key, boolean def) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(7), 0, 0);
    row.addView(text(head, Typeface.DEFAULT, 13.5f, TEXT, 0), new LinearLayout.LayoutParams(0, -2, 1));
    SwitchV sv = new SwitchV(getContext(), prefs.getBoolean(key, def));
    // Row switches commit at once and never redraw the preview.
    sv.listener = value -> { prefs.edit().putBoolean(key, value).commit(); changed(false); };
    row.addView(sv, new LinearLayout.LayoutParams(dp(38), dp(22)));
    // Нажатие на всю строку переключает тумблер.
    row.setOnClickListener(v -> sv.toggle());
    return row;
  }

  /* Выбор одного варианта из нескольких в один ряд. */
  private View segment(final String[] opts, final int init, final IntCb cb) {
    LinearLayout seg = new LinearLayout(getContext());
    seg.setOrientation(LinearLayout.HORIZONTAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(6));
    bg.setStroke(dp(1), 0x3DECE7DA); seg.setBackground(bg);
    seg.setPadding(dp(1), dp(1), dp(1), dp(1));
    final TextView[] vs = new TextView[opts.length];
    for (int i = 0; i < opts.length; i++) {
      final int idx = i;
      TextView v = text(opts[i], COND, 11.5f, DIM, 0.12f);
      v.setGravity(Gravity.CENTER);
      vs[i] = v;
      v.setOnClickListener(x -> {
        // Every option is restyled so only the tapped one is highlighted, then its index is
        // reported.
        for (int k = 0; k < vs.length; k++) segV(vs[k], k == idx);
        cb.on(idx);
      });
      seg.addView(v, new LinearLayout.LayoutParams(0, dp(28), 1));
      // init picks the option highlighted at start; an index outside the range highlights none.
      segV(v, i == init);
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(8);
    // Layout params are set here because callers add the segment with a plain addView.
    seg.setLayoutParams(lp);
    return seg;
  }

  private void segV(TextView v, boolean on) {
    v.setTextColor(on ? TEXT : DIM);
    // The selected option gets a faint accent fill plus the 2 dp underline.
    v.setBackground(on ? new UnderlineDrawable(0x2EF39A3C, ACC, dp(2)) : null);
  }

  /**
   * Shared label factory: sp is the text size, tracking the letter spacing in ems, and font
   * padding is dropped so tight rows line up.
   */
  private TextView text(String s, Typeface tf, float sp, int color, float tracking) {
    TextView t = new TextView(getContext());
    t.setText(s);
    t.setTypeface(tf);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setLetterSpacing(tracking);
    t.setIncludeFontPadding(false);
    return t;
  }

  private TextView tab(String s) {
    TextView t = text(s, COND, 13.5f, MUTE, 0.18f);
    t.setPadding(dp(2), dp(10), dp(2), dp(10));
    t.setClickable(true);
    return t;
  }

  private TextView button(String s, boolean primary) {
    TextView b = text(s, COND, 12.5f, primary ? INK : TEXT, 0.16f);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(primary ? 20: 16), 0, dp(primary ? 20: 16), 0);
    b.setMinHeight(dp(36));
    // Основная кнопка — сплошная заливка ACC, прочие — тёмная подложка с обводкой.
    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(dp(6));
    gd.setColor(primary ? ACC: 0x9910100E);
    if (!primary) gd.setStroke(dp(1), 0x4DECE7DA);
    b.setBackground(gd);
    b.setClickable(true);
    return b;
  }

  private LinearLayout.LayoutParams rowLp(int h) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(h));
    lp.topMargin = dp(8);
    return lp;
  }

  /* Действие срабатывает со второго нажатия; через 3 с кнопка возвращается в исходный вид. */
  private void confirm(final TextView btn, final String label, final Runnable act) {
    // The button's tag is the armed flag: Boolean.TRUE after the first tap, null otherwise.
    if (Boolean.TRUE.equals(btn.getTag())) {
      btn.setTag(null);
      btn.setText(label);
      act.run();
      return;
    }
    // The first tap only arms the button and shows the confirmation text.
    btn.setTag(Boolean.TRUE);
    btn.setText(UiEnglish.tr("ТОЧНО? ЕЩЁ РАЗ"));
    // After 3000 ms the flag and label are restored; if the action already ran, this just sets the
    // same label again.
    btn.postDelayed(() -> { btn.setTag(null); btn.setText(label); }, 3000);
  }

  /* Скругляет вид по контуру и рисует поверх рамку. */
  private void rounded(View v, final int radius, final int border) {
    v.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View view, Outline o) {
        // The outline is computed from the view's size each time it is queried, so it follows
        // resizes.
        o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
      }
    });
    // Clipping to the outline rounds the children, such as the backdrop image; the stroke goes in
    // the foreground so it draws above them.
    v.setClipToOutline(true);
    GradientDrawable b = new GradientDrawable();
    b.setCornerRadius(radius);
    b.setStroke(dp(1), border);
    v.setForeground(b);
  }

  // Заливка выбранной карточки: цвет схемы, приглушённый к тёмному фону.
  private static int tint(int c) {
    // Moves each channel 16% of the way from a dark base (14,14,12) toward the colour and sets
    // alpha 0xD8; e.g. ACC 0xF39A3C gives 0xD8332414.
    int r = 14, g = 14, b = 12;
    int rr = Math.round((((c >> 16) & 0xFF) - r) * 0.16f + r);
    int gg = Math.round((((c >> 8) & 0xFF) - g) * 0.16f + g);
    int bb = Math.round(((c & 0xFF) - b) * 0.16f + b);
    return 0xD8000000 | (rr << 16) | (gg << 8) | bb;
  }

  // Цвет схемы, осветлённый на пятую часть к белому.
  private static int lighten(int c) {
    // Moves each channel a fifth of the way to 255 with integer division and forces full alpha;
    // e.g. ACC 0xF39A3C gives 0xFFF5AE63.
    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
    r += (255 - r) / 5; g += (255 - g) / 5; b += (255 - b) / 5;
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  private int dp(float v) {
    // Converts dp to pixels at the current density and rounds; e.g. 18 dp at density 2.75 is 49.5,
    // rounded to 50 px.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        getResources().getDisplayMetrics()));
  }

  /**
   * Background for active tabs and segment options: an optional fill over the whole bounds plus an
   * h-pixel bar along the bottom edge.
   */
  private static final class UnderlineDrawable extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int fill, line, h;
    UnderlineDrawable(int fill, int line, int h) { this.fill = fill; this.line = line; this.h = h; }
    @Override public void draw(Canvas c) {
      Rect b = getBounds();
      // The fill is skipped when its alpha byte is zero, as for tabs, which pass a fully
      // transparent colour.
      if ((fill >>> 24) != 0) { p.setColor(fill); c.drawRect(b, p); }
      p.setColor(line);
      c.drawRect(b.left, b.bottom - h, b.right, b.bottom, p);
    }
    /**
     * Alpha and colour filters are ignored; the colours are fixed at construction.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /* Держит пропорции экрана: высота по ширине, а если не влезает — ширина по высоте. */
  private static final class AspectFrame extends FrameLayout {
    /**
     * Width divided by height.
     */
    private final float a;
    AspectFrame(Context c, float a) { super(c); this.a = a; }
    @Override protected void onMeasure(int wspec, int hspec) {
      int w = MeasureSpec.getSize(wspec);
      // Height follows width first: e.g. a 600 px width with ratio 2.0 asks for 300 px.
      int h = Math.round(w / a);
      // If the parent's height limit is smaller, e.g. 250 px, the height becomes 250 and the width
      // 500, keeping the ratio; with an unspecified height the derived height is used as is.
      if (MeasureSpec.getMode(hspec) != MeasureSpec.UNSPECIFIED && h > MeasureSpec.getSize(hspec)) {
        h = MeasureSpec.getSize(hspec); // высота вылезла — ужимаем уже её
        w = Math.round(h * a);
      }
      // Children are measured with exact sizes, so they fill the frame.
      super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
  }

  private static final class MoveIcon extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int s;
    /**
     * The size is fixed at construction and serves as both bounds and intrinsic size; strokes are
     * 9% of it, in ACC.
     */
    MoveIcon(int px) {
      s = px;
      setBounds(0, 0, px, px);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(px * 0.09f);
      p.setColor(ACC);
    }
    @Override public int getIntrinsicWidth() { return s; }
    @Override public int getIntrinsicHeight() { return s; }
    @Override public void draw(Canvas c) {
      // Крест со стрелками на четырёх концах — значок перемещения.
      float m = s * 0.06f, b = s * 0.18f, mid = s / 2f;
      // m is the margin from the edges and b the length of each arrowhead leg; e.g. a 44 px icon
      // has m ≈ 2.6 and b ≈ 7.9.
      c.drawLine(mid, m, mid, s - m, p);
      c.drawLine(m, mid, s - m, mid, p);
      c.drawLine(mid, m, mid - b, m + b, p); c.drawLine(mid, m, mid + b, m + b, p);
      c.drawLine(mid, s - m, mid - b, s - m - b, p); c.drawLine(mid, s - m, mid + b, s - m - b, p);
      c.drawLine(m, mid, m + b, mid - b, p); c.drawLine(m, mid, m + b, mid + b, p);
      c.drawLine(s - m, mid, s - m - b, mid - b, p); c.drawLine(s - m, mid, s - m - b, mid + b, p);
    }
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  // ── самодельные элементы управления ──────────────────────────

  static final class SwitchV extends View {
    /**
     * Called after every toggle with the new state; it may be left null.
     */
    BoolCb listener;
    private boolean on;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    /**
     * A tap on the switch itself also goes through toggle, the same path as a tap on its row.
     */
    SwitchV(Context c, boolean on) { super(c); this.on = on; setClickable(true); setOnClickListener(v -> toggle()); }

    // Общий путь для клика по тумблеру и по его строке.
    void toggle() {
      // The state flips and a redraw is requested before the listener runs, so the listener sees
      // the new value.
      on = !on; invalidate();
      if (listener != null) listener.on(on);
    }

    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      float d = getResources().getDisplayMetrics().density;
      // Inset by half a dp so the 1 dp stroke is not clipped at the view edge.
      r.set(0.5f * d, 0.5f * d, w - 0.5f * d, h - 0.5f * d);
      p.setStyle(Paint.Style.FILL);
      p.setColor(on ? ACC : 0x00000000);
      c.drawRoundRect(r, h / 2, h / 2, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(d);
      p.setColor(on ? ACC : 0x52ECE7DA);
      c.drawRoundRect(r, h / 2, h / 2, p);
      p.setStyle(Paint.Style.FILL);
      p.setColor(on ? INK : MUTE);
      float k = h / 2;
      // The knob sits at the right end when on and the left when off; its radius is half the
      // height minus 4 dp.
      c.drawCircle(on ? w - k : k, k, k - 4 * d, p);
    }
  }

  /**
   * Horizontal slider over the integers min..max: a track, an accent fill up to the value and a
   * ring knob, with changes reported through listener.
   */
  static final class SliderV extends View {
    SlideCb listener;
    private int value;
    private final int min, max;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    SliderV(Context c, int min, int max, int v) {
      // v is expected within min..max; slider clamps it before passing it in.
      super(c); this.min = min; this.max = max; this.value = v;
    }

    @Override protected void onDraw(Canvas c) {
      float d = getResources().getDisplayMetrics().density;
      // The track is inset 9 dp at both ends so the 8 dp knob stays inside the view at either
      // extreme.
      float pad = 9 * d, trw = getWidth() - 2 * pad, cy = getHeight() / 2f;
      // Knob position is linear in the value; e.g. value 155 in 10..300 on a 264 px track starting
      // at 18 px lands at 18 + 132 = 150.
      float x = pad + trw * (value - min) / (max - min);
      p.setStyle(Paint.Style.FILL);
      p.setColor(0x29ECE7DA);
      c.drawRoundRect(pad, cy - 2 * d, pad + trw, cy + 2 * d, 2 * d, 2 * d, p);
      p.setColor(ACC);
      c.drawRoundRect(pad, cy - 2 * d, x, cy + 2 * d, 2 * d, 2 * d, p);
      p.setColor(TEXT);
      c.drawCircle(x, cy, 8 * d, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(3 * d);
      p.setColor(ACC);
      c.drawCircle(x, cy, 6.5f * d, p);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
      float d = getResources().getDisplayMetrics().density, pad = 9 * d;
      float trw = getWidth() - 2 * pad;
      int act = e.getActionMasked();
      // On touch down the parent chain is asked not to intercept, so an enclosing ScrollView does
      // not take over the drag.
      if (act == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
      // The touch x maps to 0..1 along the track and is clamped, so dragging past either end pins
      // the value to min or max.
      float f = Math.max(0, Math.min(1, (e.getX() - pad) / trw));
      int v = Math.round(min + f * (max - min));
      boolean done = act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL;
      // Move events report only when the rounded value changes; release and cancel always report,
      // so the final value reaches the listener even when unchanged.
      if (v != value || done) {
        value = v;
        invalidate();
        if (listener != null) listener.on(v, done);
      }
      // Consuming every event keeps the whole gesture, including the final up, in this view.
      return true;
    }
  }

}
