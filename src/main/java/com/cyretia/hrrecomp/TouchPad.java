/*
 * Draws an on-screen game controller and turns multitouch input into key, wheel and look events
 * sent through a Sink. The constructor builds the Key list with its default layout, and each Key
 * loads any saved overrides from SharedPreferences. onTouchEvent matches each pointer to a key,
 * the movement stick or the look area. It records which codes are held, so emit sends only real
 * down/up changes and reset can release everything. In editing mode, touches drag keys to new
 * positions or open a dialog that changes a key's size, opacity, visibility and code.
 */
package com.cyretia.hrrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

// On-screen touch controls: a movement stick, a look area and configurable
// buttons whose key, mouse and look events are forwarded to a Sink.
final class TouchPad extends View {
    /**
     * Receives every output event. Key events send value 1 or 0, look events send code 256 with
     * whole x/y steps, and slot cycling sends code 259 with ±120 as the value.
     */
    interface Sink {
        void send(int code, int value, int extra);
    }

    boolean editing;
    private final Activity activity;
    private final Sink sink;
    private final SharedPreferences layout;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scale, alpha and sensitivity are percentages read from renderer preferences and divided by
     * 100, so "80" becomes .8.
     */
    private final float scale, alpha, sensitivity;
    private final boolean padLamp;

    /**
     * Order matters: the stick and or movement code uses keys.get(0) as the pad, and hit testing
     * scans from the end, so later keys win where they overlap.
     */
    private final ArrayList<Key> keys = new ArrayList<>();
    /**
     * Maps each pointer id to the key it went down on, so each finger releases only its own key.
     */
    private final SparseArray<Key> pressed = new SparseArray<>();
    /**
     * Indexed by code (1..259) and records what was last sent, so emit drops repeated downs or ups
     * and reset knows what to release.
     */
    private final boolean[] held = new boolean[260];
    /**
     * mx/my is the stick deflection, at most 1 in length. lookX/lookY is the last look position,
     * and unit is a scale factor set in onDraw.
     */
    private float mx, my, lookRemainderX, lookRemainderY, lookX, lookY, unit;
    private float grabX, grabY, startX, startY;
    /**
     * -1 means no pointer owns the stick, the look area or the drag.
     */
    private int moveId = -1, lookId = -1, dragId = -1;
    private boolean moved;
    private Key dragging;

    TouchPad(Activity activity, Sink sink) {
        super(activity);
        this.activity = activity; this.sink = sink;
        layout = activity.getSharedPreferences("controls_v1", Activity.MODE_PRIVATE);
        SharedPreferences r = activity.getSharedPreferences("renderer", Activity.MODE_PRIVATE);
        padLamp = r.getBoolean("padLamp", true);
        scale = Integer.parseInt(r.getString("size", "100")) / 100f;
        alpha = Integer.parseInt(r.getString("alpha", "80")) / 100f;
        sensitivity = Integer.parseInt(r.getString("sens", "100")) / 100f;

        // Positions are fractions of the view size, and the last number is the radius in units
        // before scaling.
        add("pad", "", 0, .1540f, .7350f, 70);
        add("sprint", "БЕГ", 16, .1000f, .4200f, 25);
        add("ctrl", "CTRL", 17, .2370f, .4400f, 23);
        add("console", "~", 192, .0520f, .1020f, 24);
        add("text", "ABC", TEXT_CODE, .3240f, .1040f, 21);
        add("esc", "II", 27, .9440f, .1020f, 22);
        add("tab", "TAB", 9, .1450f, .1040f, 21);
        add("enter", "↵", 13, .2330f, .1040f, 21);
        for (int i = 0; i < 5; i++) add("slot" + i, String.valueOf(i + 1), 49 + i,
                .3480f + i * .0750f, .8950f, 20);
        add("previous", "‹", PREV_SLOT, .7460f, .1950f, 21);
        add("next", "›", NEXT_SLOT, .8400f, .1950f, 21);
        add("fire", "ЛКМ", 257, .8860f, .5950f, 38);
        add("alt", "ПКМ", 258, .7600f, .4950f, 29);
        add("jump", "ПРЫЖОК", 32, .8980f, .8660f, 27);
        add("use", "E", 69, .7730f, .8200f, 24);
        add("reload", "R", 82, .9300f, .3400f, 22);
        add("switch", "Q", 81, .6550f, .6300f, 22);
        add("extra", "ФОНАРЬ", 70, .6900f, .3400f, 21);
        add("melee", "УДАР", 86, .6800f, .7400f, 22);
        add("grenade", "ГРАНАТА", 71, .5750f, .8000f, 22);

        setFocusable(false);
        setContentDescription("Сенсорное управление");
    }

    void add(String id, String name, int code, float x, float y, float base) {
        keys.add(new Key(id, name, code, x, y, base));
    }

    @Override protected void onDraw(Canvas c) {
        // One unit is the view size divided by a 740x360 reference, taking the smaller axis so
        // controls keep their shape.
        unit = Math.min(getWidth() / 740f, getHeight() / 360f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        for (Key k : keys) {
            if (!k.visible && !editing) continue;
            float cx = k.cx(), cy = k.cy(), r = k.r();
            boolean active = pressed.indexOfValue(k) >= 0 || dragging == k
                    || k.code == 0 && moveId >= 0;
            int accent = (k.id.equals("fire") || k.id.equals("alt")) ? Launcher.ORANGE : Launcher.CYAN;
            // Shown keys use the configured opacity, with a floor of .48 while editing so faded
            // keys stay findable. Hidden keys are drawn only while editing, at a fixed .24.
            int a = (int)(255f * (k.visible ? clamp(alpha * k.opacity, editing ? .48f : .05f, 1f) : .24f));
            Path p = new Path();
            // Builds an octagon whose vertices are offset by half a step (22.5°), so its flat
            // sides face up, down, left and right.
            for (int i = 0; i < 8; i++) {
                double ang = (i + .5) * Math.PI / 4;
                float x = cx + (float)Math.cos(ang) * r, y = cy + (float)Math.sin(ang) * r;
                if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
            p.close();
            paint.setStyle(Paint.Style.FILL); paint.setColor(active ? accent : 0xff08141f);
            paint.setAlpha((int)(a * .72)); c.drawPath(p, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.5f, unit * 1.35f));
            paint.setColor(accent); paint.setAlpha(a); c.drawPath(p, paint);
            c.drawLine(cx - r * .32f, cy - r * .83f, cx + r * .32f, cy - r * .83f, paint);
            paint.setStyle(Paint.Style.FILL);
            if (k.code == 0) { paint.setColor(Launcher.CYAN); paint.setAlpha(a);
                // The pad draws a knob moved by the stick deflection, up to 58% of its radius,
                // instead of a label.
                c.drawCircle(cx + mx * r * .58f, cy + my * r * .58f, r * .30f, paint); continue; }
            String text = k.visible ? k.name() : "×"; paint.setTextSize(Math.min(r * .75f, unit * 17));
            // Text starts at the smaller of 75% of the radius and 17 units, then shrinks in
            // proportion if it is wider than 1.55 radii.
            float m = paint.measureText(text); if (m > r * 1.55f) paint.setTextSize(paint.getTextSize() * r * 1.55f / m);
            paint.setColor(active ? Launcher.BG : Launcher.INK); paint.setAlpha(a);
            c.drawText(text, cx, cy - (paint.ascent()+paint.descent())/2, paint);
        }
    }

    static float clamp(float a,float b,float c){ return Math.max(b, Math.min(c,a)); }
    void reset() {
        // Sends an up event for every code still held before clearing pointer state, so no key
        // stays stuck after cancel, detach or a dialog.
        for (int c=1;c<held.length;c++) if (held[c]) emit(c,false); pressed.clear(); dragging=null;
        moveId=lookId=dragId=-1; mx=my=0; invalidate();
    }
    /**
     * Clearing the preferences makes reload fall back to each key's home position, size and
     * original code.
     */
    void resetLayout(){ reset(); layout.edit().clear().apply(); for (Key k:keys) k.reload(); invalidate(); }

    // Virtual codes above the keyboard range: text entry and weapon-slot cycling.
    private static final int TEXT_CODE = 262;
    private static final int PREV_SLOT = 261;
    private static final int NEXT_SLOT = 260;

    private void emit(int code, boolean down) {
        // Text entry is never held. A press posts the dialog to run after this event is handled,
        // and a release does nothing.
        if (code == TEXT_CODE) { if (down) post(this::textInput); return; }
        if (code == NEXT_SLOT || code == PREV_SLOT) {
            // slot cycling is sent as a wheel step
            if (down) sink.send(259, code == NEXT_SLOT ? -120 : 120, 0);
            return;
        }
        // Codes outside 1..259 are dropped, and only real state changes reach the sink.
        if (code > 0 && code < held.length && held[code] != down) {
            held[code] = down; sink.send(code, down ? 1 : 0, 0);
        }
    }
    private void update(int code) {
        // A direction code is down when the stick is pushed past .32 in its direction, or when any
        // pressed key carries that code. A shared code therefore stays down until every source
        // lets go.
        boolean down = (code == 87 && my < -.32f) || (code == 83 && my > .32f)
            || (code == 65 && mx < -.32f) || (code == 68 && mx > .32f);
        for (int i=0;i<pressed.size();i++) if (pressed.valueAt(i).code == code) down = true;
        emit(code, down);
    }
    private void beginLook(int pid,float x,float y){lookId=pid; lookX=x; lookY=y; lookRemainderX=lookRemainderY=0;}
    private void moveLook(float x,float y) {
        int w=getWidth(),h=getHeight(); if(w<=0||h<=0)return;
        // Movement is scaled to a 1280x720 reference and gathered as fractions. For example, with
        // width 2560 and sensitivity 1, a 3 px move adds 1.5, sends 1 and keeps .5 for the next
        // move.
        lookRemainderX += (x-lookX)*sensitivity*1280f/w;
        lookRemainderY += (y-lookY)*sensitivity*720f/h;
        int sx=(int)lookRemainderX, sy=(int)lookRemainderY;
        if (sx != 0 || sy != 0) sink.send(256, sx, sy);
        lookRemainderX -= sx; lookRemainderY -= sy; lookX=x; lookY=y;
    }
    private void stick(float x,float y) {
        // The divisor is at least 62% of the pad radius, so deflection grows linearly near the
        // centre and is a unit vector beyond that. With radius 100, an offset of 31 gives mx .5
        // (past .32), while 15 gives .24 (not pressed).
        float r=Math.max((float)Math.hypot(x,y),keys.get(0).r()*.62f); mx=x/r; my=y/r;
        update(87); update(83); update(65); update(68);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Outside editing, only touchscreen events are handled; other sources fall through to
        // other handlers.
        if (!e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && !editing) return false;
        int act=e.getActionMasked(), idx=e.getActionIndex(), pid=e.getPointerId(idx);
        float x=e.getX(idx), y=e.getY(idx);
        if (act==MotionEvent.ACTION_CANCEL){reset(); return true;}
        if (act==MotionEvent.ACTION_DOWN || act==MotionEvent.ACTION_POINTER_DOWN) {
            Key hit=null; for(int i=keys.size()-1;i>=0;i--){Key k=keys.get(i); if((editing||k.visible)&&Math.hypot(x-k.cx(),y-k.cy())<=k.r()){hit=k;break;}}
            // Only one key can be dragged at a time. The grab offset keeps the key from jumping to
            // the finger, and the start point feeds the move threshold.
            if(editing){ if(hit!=null && dragId<0){dragging=hit; dragId=pid; grabX=x-hit.cx(); grabY=y-hit.cy(); startX=x; startY=y; moved=false;}}
            else if(hit!=null&&hit.code!=0){ if(padLamp && hit.id.equals("extra") && hit.code==70){
                // With padLamp on, the lamp key sends a single event and is never recorded as
                // pressed, so it gets no release.
                sink.send(265,1,0); Log.i("HRControls","lamp tap"); return true; }
                // The fire code also starts looking if no finger is already looking, so the firing
                // finger can aim.
                pressed.put(pid,hit); update(hit.code); if(hit.code==257&&lookId<0)beginLook(pid,x,y);}
            else if(hit!=null&&moveId<0){moveId=pid; stick(x-hit.cx(),y-hit.cy());}
            else if(lookId<0)beginLook(pid,x,y);
        } else if (act==MotionEvent.ACTION_MOVE) {
            // This is read before the loop because only a drag or stick changes what is drawn
            // during a move.
            boolean needsRedraw=(dragging!=null||moveId>=0);
            for(int i=0;i<e.getPointerCount();i++){int id=e.getPointerId(i); float px=e.getX(i),py=e.getY(i);
                // The key stays put until the finger travels more than 4 units, so a tap can still
                // open the editor.
                if(id==dragId&&dragging!=null){ if(Math.hypot(px-startX,py-startY)>unit*4)moved=true;
                    if(moved){dragging.x=clamp((px-grabX)/getWidth(),0,1);dragging.y=clamp((py-grabY)/getHeight(),0,1);} }
                else if(id==moveId)stick(px-keys.get(0).cx(), py-keys.get(0).cy());
                else if(id==lookId)moveLook(px,py);}
            // Only redraw while a key is dragged or the stick is held.
            if(!needsRedraw) return true; }
        else if(act==MotionEvent.ACTION_UP||act==MotionEvent.ACTION_POINTER_UP){
            // Ending a drag saves the new position if the key moved. Otherwise it counts as a tap
            // and opens the key editor.
            if(pid==dragId&&dragging!=null){dragId=-1;Key k=dragging;dragging=null; if(moved)k.save(); else edit(k);}
            if(pid==moveId){moveId=-1;stick(0,0);} if(pid==lookId)lookId=-1;
            // Codes 260 and up are one-shot, so only lower codes need their release recomputed.
            Key released=pressed.get(pid); if(released!=null){pressed.remove(pid); if(released.code<NEXT_SLOT) update(released.code);}
        }
        postInvalidateOnAnimation(); return true;
    }

    private void textInput() {
        // Releases held input before the dialog takes focus, and skips the dialog if the activity
        // is closing.
        if(activity.isFinishing()||activity.isDestroyed())return; reset();
        EditText field=new EditText(activity); field.setSingleLine(true);
        field.setHint("Текст для открытой консоли");
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(96)});
        AlertDialog d=new AlertDialog.Builder(activity)
            .setTitle("Клавиатура  /  EN").setView(field)
            .setMessage("Сначала открой игровую консоль кнопкой ~. Если игра поддерживает консоль, введи текст и нажми ↵ в игре.")
            .setNegativeButton("Отмена",null).setPositiveButton("Ввести",null).create();
        // The positive click is replaced after show, so invalid text leaves the dialog open with
        // an error instead of dismissing it.
        d.setOnShowListener(dlg->{ d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String s=field.getText().toString(); if(!s.matches("[a-zA-Z0-9 _=+./,:?<>-]*")){
                field.setError("Используй латиницу, цифры и знаки клавиатуры EN");return;}
            d.dismiss(); type(s,0); }); field.requestFocus(); });
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); d.show();
    }
    private void type(String text,int i){
        // Types one character per call and chains the next through postDelayed, stopping at the
        // end of the text or once the view is detached.
        if(i>=text.length()||!isAttachedToWindow())return; char ch=text.charAt(i);
        String base="-=.,/;", shifted="_+><?:";
        int punctuation=base.indexOf(ch); boolean shift=ch>='A'&&ch<='Z';
        if(punctuation<0){punctuation=shifted.indexOf(ch); if(punctuation>=0)shift=true;}
        // Punctuation maps through the table by its index in base or shifted. For example, '?' is
        // shifted index 4, giving 191 with Shift. Other characters use their uppercase char value.
        int code=punctuation>=0?new int[]{189,187,190,188,191,186}[punctuation]:Character.toUpperCase(ch);
        if(shift)emit(16,true); emit(code,true); postDelayed(()->{emit(code,false);
            // Each key is held 38 ms with a 22 ms gap. update(16) releases Shift unless a pressed
            // key still carries code 16.
            update(16); if(isAttachedToWindow())postDelayed(()->type(text,i+1),22);},38);
    }

    void edit(Key k){
        LinearLayout box=new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(35,12,35,12);
        Spinner spin=new Spinner(activity);
        if(k.code!=0){spin.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,OPTIONS));
            // Preselects the first option with a matching code, so a code listed twice always
            // shows its first label.
            for(int i=0;i<CODES.length;i++)if(k.code==CODES[i]){spin.setSelection(i);break;}
            box.addView(spin);}
        // The size slider 0..150 maps to .5..2.0, and the visibility slider 0..90 maps to .1..1.0,
        // matching the formulas in the apply handler.
        SeekBar size=slider(box,"Размер",150,Math.round(k.size*100)-50),
                opacity=slider(box,"Видимость",90,Math.round(k.opacity*100)-10);
        CheckBox on=new CheckBox(activity); on.setText("Показывать в игре"); on.setChecked(k.visible); box.addView(on);
        ScrollView s=new ScrollView(activity); s.addView(box);
        new AlertDialog.Builder(activity).setTitle(k.code==0?"Джойстик":k.name()).setView(s)
            .setPositiveButton("Применить",(d,w)->{k.size=(size.getProgress()+50)/100f;k.opacity=(opacity.getProgress()+10)/100f;k.visible=on.isChecked();
                if(k.code!=0)k.code=CODES[spin.getSelectedItemPosition()];k.save();invalidate();})
            .setNegativeButton("Отмена",null)
            .setNeutralButton("Сбросить",(d,w)->{k.size=1;k.opacity=1;k.visible=true;k.x=k.homeX;k.y=k.homeY;k.code=k.original;k.save();invalidate();})
            .show();
    }
    private SeekBar slider(LinearLayout b,String t,int max,int value){TextView l=new TextView(activity);l.setText(t);b.addView(l);SeekBar s=new SeekBar(activity);s.setMax(max);s.setProgress(value);b.addView(s);return s;}

    @Override protected void onDetachedFromWindow(){reset(); super.onDetachedFromWindow();}

    final class Key {
        /**
         * Default values are final, while the editable fields hold the current layout that is
         * saved per id.
         */
        final String id; final String title; final int original; final float homeX, homeY, base;
        float x, y, size, opacity; int code; boolean visible;
        Key(String i, String t, int c, float hx, float hy, float b) { id=i; title=t; original=c; homeX=hx; homeY=hy; base=b;
            reload(); }
        void reload(){ x=layout.getFloat(id+"x",homeX); y=layout.getFloat(id+"y",homeY);
            // Preference keys are the id plus a one-letter suffix, and missing entries fall back
            // to the defaults.
            size=layout.getFloat(id+"s",1); opacity=layout.getFloat(id+"a",1); code=layout.getInt(id+"k",original); visible=layout.getBoolean(id+"v",true); }
        void save(){layout.edit().putFloat(id+"x",x).putFloat(id+"y",y).putFloat(id+"s",size).putFloat(id+"a",opacity).putInt(id+"k",code).putBoolean(id+"v",visible).apply();}
        /**
         * The radius is capped at 23.5% of the view height so large scales still fit.
         */
        float r(){ return Math.min(unit*base*scale*size, getHeight()*.235f); }
        /**
         * The centre is clamped so the whole circle stays 3 px inside the view, whatever the
         * stored fraction.
         */
        float cx(){ return clamp(x*getWidth(), r()+3, getWidth()-r()-3); } float cy(){ return clamp(y*getHeight(), r()+3, getHeight()-r()-3); }
        /**
         * Shows the built-in title while the code is unchanged, otherwise the label of the first
         * option with that code.
         */
        String name(){ if(code==original)return title; for(int i=0;i<CODES.length;i++)if(code==CODES[i])return OPTIONS[i]; return title; }
    }
    /**
     * Parallel arrays where an index in OPTIONS is the same index in CODES. The spinner relies on
     * this, so entries must be added to both together.
     */
    static final String[] OPTIONS; static final int[] CODES;
    static {
        ArrayList<String> labels=new ArrayList<>(); ArrayList<Integer> codes=new ArrayList<>();
        String[] main={"Огонь","Альт.","След.","Пред.","Консоль","Пауза","Прыжок","Бег","Присесть","Ввод","Tab","Пробел"};
        int[] mainCodes={257,258,NEXT_SLOT,PREV_SLOT,192,27,32,16,17,13,9,32}; for(int i=0;i<main.length;i++){labels.add(main[i]);codes.add(mainCodes[i]);}
        for(char ch='A';ch<='Z';ch++){labels.add(""+ch);codes.add((int)ch);} for(char d='0';d<='9';d++){labels.add(""+d);codes.add((int)d);}
        for(int f=1;f<=12;f++){labels.add("F"+f);codes.add(111+f);} String[] arrows={"↑","↓","←","→","Insert","Delete","Home","End","PgUp","PgDn"};
        int[] arrowCodes={38,40,37,39,45,46,36,35,33,34};
        for(int i=0;i<arrows.length;i++){labels.add(arrows[i]);codes.add(arrowCodes[i]);}
        String[] modifiers={"Shift","Ctrl","Alt","Win","Caps","NumLk","ScrLk","Pause","PrtSc"};
        int[] modifierCodes={16,17,18,91,20,144,145,19,44};
        for(int i=0;i<modifiers.length;i++){labels.add(modifiers[i]);codes.add(modifierCodes[i]);} for(int d=0;d<=9;d++){labels.add("Num"+d);codes.add(96+d);}
        int[] numpadCodes={106,107,109,110,111};
        String[] numpad={"Num*","Num+","Num-","Num.","Num/"}; for(int i=0;i<numpad.length;i++){labels.add(numpad[i]);codes.add(numpadCodes[i]);}
        String[] symbols={";","=",",","-",".","/","`","[","\\","]","'"}; int[] symbolCodes={186,187,188,189,190,191,192,219,220,221,222};
        for(int i=0;i<symbols.length;i++){labels.add(symbols[i]);codes.add(symbolCodes[i]);} labels.add("Backspace");codes.add(8);
        // The text-entry option is added last, so a key can be remapped to open the typing dialog.
        labels.add("ABC");codes.add(TEXT_CODE); OPTIONS=labels.toArray(new String[0]); CODES=new int[codes.size()]; for(int i=0;i<CODES.length;i++)CODES[i]=codes.get(i);
    }
}
