/*
 * A single minesweeper cell drawn as a card: it keeps its own flags (marked, doubt, mined, opened,
 * reveal, exploded, helper) and a list of neighbour cells filled through attachField. A tap opens
 * the cell, or toggles doubt on a marked cell, and a long press toggles the mark. Opening a mined
 * cell reports an explosion, while opening a cell with no mined neighbours opens each neighbour in
 * turn. Every state change ends in render, which rebuilds visibility, colours, listeners and
 * accessibility text from the flags, and the OnMineCallback hears of taps, marks, explosions and
 * updates. Mines and neighbours must be set before cells are opened, since counts and the flood
 * fill read them at open time.
 */
package neu.campo.minado;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Field extends CardView implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener{
    /**
     * Receives cliked, marked, exploded and updated notifications, and is never checked for null.
     */
    OnMineCallback onMineCallback;
    /**
     * Side length of the cell in pixels. getScale and configDimens derive every size from it.
     */
    private float tam;
    private boolean marked = false;
    /**
     * Only has an effect while marked: mark() clears it, and onClick toggles it only on a marked
     * cell.
     */
    private boolean doubt = false;
    private boolean mined = false;
    private boolean opened = false;
    /**
     * Set by reveal(). Once true, render removes all input listeners, so the cell no longer
     * reacts.
     */
    private boolean reveal = false;
    private boolean exploded = false;
    /**
     * True while a neighbour's number is being long-pressed, which shows the helper overlay on
     * this cell.
     */
    private boolean helper = false;
    /**
     * Neighbour cells. A neighbour added twice would be counted twice in qtdFieldsMined.
     */
    private List<Field> fields = new ArrayList<>();
    /**
     * Caches the child views of the inflated mine_field layout so render does not look them up
     * again.
     */
    class Binding {
        View root;
        ImageView explosion;
        TextView number;
        ImageView flag;
        ImageView reveal;
        View helper;
        public Binding(View root){
            this.root = root;
            explosion = this.root.findViewById(R.id.explosion);
            number = this.root.findViewById(R.id.number);
            flag = this.root.findViewById(R.id.flag);
            reveal = this.root.findViewById(R.id.reveal);
            helper = this.root.findViewById(R.id.helper);
        }
    }
    private Binding binding;

    public boolean isMarked() {
        return marked;
    }

    /**
     * tam is assigned before init because configDimens reads it to size the card.
     */
    public Field(Context context, float tam, OnMineCallback onMineCallback) {
        super(context);
        this.tam = tam;
        this.onMineCallback = onMineCallback;
        this.init();
    }
    private void init(){
        // Inflates without attaching and then adds the root explicitly, so the layout becomes the
        // card's only child.
        this.binding = new Binding(LayoutInflater.from(this.getContext()).inflate(R.layout.mine_field,this,false));
        this.addView(this.binding.root);

        this.configDimens();

        this.binding.root.setOnClickListener(this);
        this.binding.root.setOnLongClickListener(this);

        this.render();
    }
    /**
     * Copies the seven flags from another cell. Neighbours are not copied and nothing is
     * re-rendered, so the caller must call render afterwards. Unboxing is safe because getState
     * always puts all seven keys.
     */
    public void restore(Field field){
        HashMap<String,Boolean> state = field.getState();
        this.marked = state.get("marked");
        this.doubt = state.get("doubt");
        this.mined = state.get("mined");
        this.opened = state.get("opened");
        this.reveal = state.get("reveal");
        this.exploded = state.get("exploded");
        this.helper = state.get("helper");
    }
    private HashMap<String,Boolean> getState(){
        HashMap<String,Boolean> state = new HashMap<>();
        state.put("marked",this.marked);
        state.put("doubt",this.doubt);
        state.put("mined",this.mined);
        state.put("opened",this.opened);
        state.put("reveal",this.reveal);
        state.put("exploded",this.exploded);
        state.put("helper",this.helper);
        return state;

    }
    /**
     * Example with tam = 100 px: corner radius 4 px, text 45 px, margin max(3 px, 0.5 dp), a card
     * of 94 px for a 3 px margin, and icon padding of 26 px (20 px for the explosion).
     */
    private void configDimens(){
        this.setRadius(getScale(4));
        this.setCardElevation(0);
        this.binding.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getScale(45));
        // Keeps a gap of at least half a dp so very small cells still stay visually apart.
        float margin = Math.max(this.getScale(3), Util.getDp(this.getContext(),0.5f));
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams((int)(tam-2*margin),(int)(tam-2*margin));
        layoutParams.setMargins((int)margin,(int)margin,(int)margin,(int)margin);
        this.setLayoutParams(layoutParams);
        int padding = (int)getScale(26);
        this.binding.flag.setPadding(padding, padding,padding,padding);
        int paddingReveal = (int)getScale(26);
        this.binding.reveal.setPadding(paddingReveal, paddingReveal,paddingReveal,paddingReveal);
        int paddingExplosion = (int)getScale(20);
        this.binding.explosion.setPadding(paddingExplosion, paddingExplosion,paddingExplosion,paddingExplosion);

    }

    /**
     * A cell that is only revealed still counts as pending, because reveal never sets opened.
     */
    public boolean isPendind(){
        return  !this.opened;
    }
    public boolean isMined(){
        return this.mined;
    }
    /**
     * An exploded cell is skipped so it keeps its detonation look instead of the revealed one.
     */
    public void reveal(){
        if(!this.exploded){
            this.reveal = true;
            this.render();
        }
    }
    private void showHelper(){
        this.helper = true;
        this.render();
    }
    private void hideHelper(){
        this.helper = false;
        this.render();
    }

    @Override
    public void onClick(View v) {
        // Opens the cell, then notifies cliked even when open() returns early because the cell is
        // revealed. A tap on a marked cell switches it between the flag and the question mark.
        if(!this.marked) {
            this.open();
            this.onMineCallback.cliked();
        }
        else {
            this.doubt = !this.doubt;
            this.render();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        this.mark();
        return true;
    }

    /**
     * Toggling the mark always clears doubt, so a cell that is marked again starts with the flag.
     */
    private void mark(){
        this.marked = !this.marked;
        this.doubt = false;
        this.onMineCallback.marked();
        this.render();
    }

    /**
     * Installed on the number only by showFieldsHelper. Any action other than down or move, such
     * as up or cancel, hides the neighbours' helpers and removes this listener. Returning false
     * leaves the event to the other listeners.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            default:
                this.hideFieldsHelper();
                this.binding.number.setOnTouchListener(null);
                break;
        }
        return false;

    }


    // Size as a percentage of the field's side length
    private float getScale(float percentage){
        // Example: getScale(45) with tam = 80 gives 0.45 * 80 = 36 px.
        return (percentage/100)*tam;
    }
    /**
     * Returns true when no neighbour is mined, so the cell shows no number.
     */
    private boolean isSafe(){
        for (Field field: fields ) {
            if(field.isMined()) return false;
        }
        return true;
    }
    /**
     * One-way. Nothing in this class clears mined again.
     */
    public void toMined(){
        this.mined = true;
    }
    /**
     * Drops only the neighbour links. The flags and the display are unchanged.
     */
    public void clear(){
        this.fields.clear();
    }
    public void attachField(Field field){
        this.fields.add(field);
    }
    private void hideFieldsHelper(){
        for (Field field: fields ) {
            field.hideHelper();
        }
    }
    private void showFieldsHelper(){
        this.binding.number.setOnTouchListener(this);
        for (Field field: fields ) {
            field.showHelper();
        }
    }
    /**
     * Guards keep marked or revealed cells closed. Because opened is set before the recursion, a
     * neighbour reached again is skipped, which ends the flood fill. render runs before exploded
     * is set, but the opened branch of render checks mined, so the detonation look is still shown.
     */
    private void open(){
        if(!this.opened && !this.marked && !this.reveal){
            this.opened = true;
            this.render();
            if(this.mined) {
                this.exploded = true;
                this.onMineCallback.exploded();
            }
            else {
                this.openFields();
                // Runs once for each cell opened, including every cell opened in a cascade.
                this.onMineCallback.updated();
            }
        }
    }
    private void openFields(){
        // Recursion depth grows with the size of the connected region without mines, since each
        // safe cell opens its neighbours.
        if(this.isSafe()){
            for (Field field: fields ) field.open();
        }
    }
    private int qtdFieldsMined(){
        int qtd = 0;
        for (Field field: fields ) if(field.isMined()) qtd++;
        return qtd;
    }
    /**
     * Hides every overlay and clears the description first, so each branch below turns on only
     * what it needs. Precedence is reveal, then opened, then closed.
     */
    public void render(){
        this.binding.explosion.setVisibility(GONE);
        this.binding.number.setVisibility(GONE);
        this.binding.flag.setVisibility(GONE);
        this.binding.reveal.setVisibility(GONE);
        this.setDescription(null);
        if(this.helper) this.binding.helper.setVisibility(VISIBLE);
        else this.binding.helper.setVisibility(GONE);
        // Revealed cells lose their click and long-click handlers, including the number's long
        // press.
        if(this.reveal){
            this.binding.root.setClickable(false);
            this.binding.root.setBackground(null);
            this.binding.root.setOnClickListener(null);
            this.binding.root.setOnLongClickListener(null);
            this.binding.number.setOnLongClickListener(null);
            // A revealed mine keeps the marked or doubt colour if the player had marked it, and
            // otherwise uses the opened background.
            if(this.mined) {
                this.binding.reveal.setVisibility(VISIBLE);
                String contentDescription ="Revelado: minado, ";
                if(this.marked){
                    if(this.doubt) {
                        this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.background_doubt));
                        contentDescription += "marcado como suspeito";

                    }else {
                        this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.background_maked));
                        contentDescription += "marcado como minado";
                    }
                }else{
                    this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(),R.color.background_opened));
                }
                this.setDescription(contentDescription);
            }else{
                String contentDescription;
                if(this.opened) contentDescription ="Aberto, ";
                else contentDescription = "Revelado: não minado, ";
                if(this.marked) {
                    if(this.doubt) {
                        this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.background_doubt));
                        contentDescription += "marcado como suspeito";
                    }else {
                        this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.background_maked));
                        contentDescription += "marcado como minado";
                    }

                }
                // A cell that was already opened keeps its mine count, and one that was not gets a
                // revealed description.
                if(this.opened) this.configNumber(this.qtdFieldsMined());
                else this.setDescription(contentDescription);
            }

        }else if(this.opened){
            this.binding.root.setClickable(false);
            this.binding.root.setBackground(null);
            this.binding.root.setOnClickListener(null);
            this.binding.root.setOnLongClickListener(null);
            // Only a mined cell can be opened and mined here, which means it was the one that
            // detonated.
            if(this.mined){
                this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(),R.color.background_exploded));
                this.binding.explosion.setVisibility(VISIBLE);
                this.setDescription("Mina detonada");
            }
            else{
                this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(),R.color.background_opened));
                this.configNumber(this.qtdFieldsMined());
            }

        }
        else{
            // A closed cell shows "?" for doubt, the flag for a plain mark, or nothing.
            this.setCardBackgroundColor(ContextCompat.getColor(this.getContext(),R.color.background_none));
            if(this.marked) {
                if(this.doubt) {
                    this.binding.number.setVisibility(VISIBLE);
                    this.binding.number.setText("?");
                    this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_doubt));
                    this.setDescription("Fechado, marcado como suspeito");
                }else {
                    this.binding.flag.setVisibility(VISIBLE);
                    this.setDescription("Fechado, marcado como minado");
                }
            }
            else this.setDescription("Fechado");
        }

    }
    /**
     * A count of 0 shows no number. Counts 1 to 8 each get their own colour, and a higher count
     * throws IllegalStateException.
     */
    private void configNumber(int qtdMined){
        if(qtdMined != 0){
            this.binding.number.setVisibility(VISIBLE);
            this.binding.number.setText(String.valueOf(qtdMined));

            if(qtdMined == 1) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_one));
            else if(qtdMined == 2) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_two));
            else if(qtdMined == 3) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_three));
            else if(qtdMined == 4) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_four));
            else if(qtdMined == 5) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_five));
            else if(qtdMined == 6) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_six));
            else if(qtdMined == 7) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_seven));
            else if(qtdMined == 8) this.binding.number.setTextColor(ContextCompat.getColor(this.getContext(),R.color.number_eight));
            else throw new IllegalStateException("Quantidade de vizinhos inválida");
            // A long press on the number highlights the neighbours. showFieldsHelper also attaches
            // onTouch, so releasing the finger hides the highlight.
            this.binding.number.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showFieldsHelper();
                    return true;
                }
            });
            String contentDescription ="Aberto, ";
            // Counts 1 and 2 are written as words. Counts from 3 up use the numeral.
            if (qtdMined == 1){
                contentDescription += "uma mina na vizinhança.";
            }else if (qtdMined == 2){
                contentDescription += "duas minas na vizinhança";
            }else{
                contentDescription += qtdMined + " minas na vizinhança.";
            }
            this.setDescription(contentDescription);
        }else{
            this.setDescription("Aberto");
        }
    }
    /**
     * On API 30 and above this writes the state description, and on older versions the content
     * description. In both cases it sets the root, the number and the card itself.
     */
    public void setDescription(CharSequence contentDescription){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.binding.root.setStateDescription(contentDescription);
            this.binding.number.setStateDescription(contentDescription);
            this.setStateDescription(contentDescription);
        } else {
            this.binding.root.setContentDescription(contentDescription);
            this.binding.number.setContentDescription(contentDescription);
            this.setContentDescription(contentDescription);
        }
    }
}
