/*
 * Models one cell of a minesweeper board as a card view that draws itself from a set of boolean
 * flags and reports player actions to an OnMineCallback. Neighbouring cells are linked with
 * attachField, and that list drives the mine count, the helper highlight and the cascading open. A
 * tap opens the cell, or cycles a flagged cell between flag and question mark, and a long press
 * toggles the flag. Every state change ends in render, which rebuilds the visible overlays from
 * the flags.
 */
package neu.campo.minado;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MineField extends CardView implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Cell side length; every size is a percentage of it through getScale, and configDimens treats
     * it as pixels.
     */
    private float field;
    private Binding binding;
    /**
     * Neighbouring cells linked by attachField; mine counts, cascading opens and helper highlights
     * all walk this list.
     */
    private List<MineField> fields = new ArrayList<>();

    private boolean marked = false;
    private boolean doubt = false;
    private boolean mined = false;
    private boolean opened = false;
    private boolean reveal = false;
    private boolean exploded = false;
    private boolean helper = false;

    /**
     * Receives cliked, marked, exploded and updated notifications from this cell.
     */
    OnMineCallback onMineCallback;


    public MineField(Context context, float field, OnMineCallback onMineCallback) {
        super(context);
        this.field = field;
        this.onMineCallback = onMineCallback;
        init();
    }

    private void init(){
        // The layout is inflated without attaching and then added, so Binding can look up its
        // child views from the returned root.
        binding = new Binding(LayoutInflater.from(getContext()).inflate(R.layout.mine_field, this, false));
        addView(binding.root);
        configDimens();
        render();
        binding.root.setOnClickListener(this);
        binding.root.setOnLongClickListener(this);
    }


    /**
     * Copies every flag from another cell through its getState map. It does not call render, so
     * the view keeps its old look until render runs.
     */
    public void restore(MineField mineField){
        HashMap<String, Boolean> state = mineField.getState();
        this.marked = state.get("marked");
        this.doubt = state.get("doubt");
        this.mined = state.get("mined");
        this.opened = state.get("opened");
        this.reveal = state.get("reveal");
        this.exploded = state.get("exploded");
        this.helper = state.get("helper");
    }

    /**
     * Packs the seven flags under fixed keys that restore reads back; a key added here must also
     * be read there.
     */
    private HashMap<String, Boolean> getState(){
        HashMap<String, Boolean> state = new HashMap<>();
        state.put("marked", marked);
        state.put("doubt", doubt);
        state.put("mined", mined);
        state.put("opened", opened);
        state.put("reveal", reveal);
        state.put("exploded", exploded);
        state.put("helper", helper);

        return state;
    }

    public boolean isMarked() {
        return marked;
    }

    private void configDimens(){

        // All sizes scale with the cell, e.g. field 100 gives radius 4 and text size 45px.
        setRadius(getScale(4));
        setCardElevation(0);

        // Number
        binding.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale(45));

        // Union
        float margin = Math.max(getScale(3), Util.getDp(getContext(), 0.5f));
        // The card shrinks by its margin on both sides, so margins plus card fill exactly field.
        // For example, field 100 gives margin 3 when 3px exceeds 0.5dp, so the view is 94px with 3px
        // margins.
        MarginLayoutParams params = new MarginLayoutParams((int)(field - (margin * 2)), (int)(field - (margin * 2)));
        params.setMargins((int)margin, (int)margin, (int)margin, (int)margin);
        setLayoutParams(params);

        // Flag
        int padding = (int)getScale(26);
        binding.flag.setPadding(padding, padding, padding, padding);

        // Reveal
        padding = (int)getScale(26);
        binding.reveal.setPadding(padding, padding, padding, padding);


        // Explosion
        padding = (int)getScale(20);
        binding.explosion.setPadding(padding, padding, padding, padding);

    }

    /**
     * Marked but unopened cells still count as pending.
     */
    public boolean isPendind(){
        return !opened;
    }

    public boolean isMined() {
        return mined;
    }

    /**
     * Skipped for the exploded cell so its explosion styling is not replaced by the reveal
     * styling.
     */
    public void reveal(){
        if (!exploded) {
            reveal = true;
            render();
        }
    }

    private void showHelper(){
        helper = true;
        render();
    }

    private void hideHelper(){
        helper = false;
        render();
    }

    /**
     * Holds the child views of the inflated mine_field layout so render does not repeat the
     * lookups.
     */
    class Binding{
        View root;
        ImageView explosion;
        TextView number;
        ImageView flag;
        ImageView reveal;
        View helper;

        public Binding(View root) {
            this.root = root;

            explosion = this.root.findViewById(R.id.explosion);
            number = this.root.findViewById(R.id.number);
            flag = this.root.findViewById(R.id.flag);
            reveal = this.root.findViewById(R.id.reveal);
            helper = this.root.findViewById(R.id.helper);
        }
    }

    @Override
    public void onClick(View v) {
        // A flagged cell never opens on tap; the tap switches it between flag and question mark
        // instead.
        if (!marked) {
            open();
            onMineCallback.cliked();
        }else {
            doubt = !doubt;
            render();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mark();
        return true;
    }

    /**
     * Toggling the flag always clears doubt, so a newly flagged cell shows the flag rather than
     * "?".
     */
    private void mark(){
        marked = !marked;
        doubt = false;
        onMineCallback.marked();
        render();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Down and move keep the helper visible; any other action, such as up or cancel, hides the
        // neighbours' highlight and unregisters this listener. Returning false leaves the event to
        // other handlers.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                hideFieldsHelper();
                binding.number.setOnTouchListener(null);
        }
        return false;
    }

    /**
     * Converts a percentage of the cell size to a size, e.g. field 80 and percent 26 give 20.8.
     */
    private float getScale(float percent){
        return (percent / 100) * field;
    }


    /**
     * Long press on a shown number highlights the neighbours and arms onTouch so that releasing
     * the press clears the highlight.
     */
    class HelperLongClickListener implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            showFieldsHelper();
            return true;
        }
    }

    /**
     * True when no neighbour holds a mine, including when no neighbours are linked.
     */
    private boolean isSafe(){
        for (MineField mineField: fields)
            if (mineField.isMined()) return false;

        return true;
    }

    public void mined(){
        mined = true;
    }

    /**
     * Removes only the neighbour links; the cell's own flags are left as they are.
     */
    public void clear(){
        fields.clear();
    }

    public void attachField(MineField mineField){
        fields.add(mineField);
    }

    private void hideFieldsHelper(){
        for (MineField mineField: fields)
            mineField.hideHelper();
    }

    private void showFieldsHelper(){

        // Registered here so the release of this same press reaches onTouch and hides the
        // highlight.
        binding.number.setOnTouchListener(this);

        for (MineField mineField: fields)
            mineField.showHelper();
    }

    private void open(){
        if (!opened && !marked && !reveal) {
            // Set before the recursive openFields so neighbours that link back to this cell stop
            // at the opened check, which ends the cascade.
            opened = true;
            render();

            if (mined) {
                exploded = true;
                onMineCallback.exploded();
            }
            else {
                openFields();
                onMineCallback.updated();
            }
        }
    }


    /**
     * Cascades only from a cell with zero mined neighbours, so numbered cells stop the flood fill.
     */
    private void openFields(){
        if (isSafe()) {
            for (MineField mineField : fields)
                mineField.open();
        }
    }

    /**
     * Yields the number shown on an opened cell, between 0 and the neighbour count.
     */
    private int qtdFieldsMined(){
        int qtd = 0;
        for (MineField mineField: fields)
            if (mineField.isMined()) qtd += 1;

        return qtd;
    }

    public void render(){

        // Every overlay is hidden first so only the ones chosen for the current state stay
        // visible.
        binding.explosion.setVisibility(GONE);
        binding.number.setVisibility(GONE);
        binding.flag.setVisibility(GONE);
        binding.reveal.setVisibility(GONE);

        if (helper) binding.helper.setVisibility(VISIBLE);
        else binding.helper.setVisibility(GONE);

        // End-of-game view: input is disabled, mines show the reveal icon over the marked or doubt
        // colour, and wrongly flagged safe cells keep their flag colour with no icon.
        if (reveal){
            binding.root.setClickable(false);
            binding.root.setBackground(null);
            binding.root.setOnClickListener(null);
            binding.root.setOnLongClickListener(null);
            binding.number.setOnLongClickListener(null);

            if (mined) {
                binding.reveal.setVisibility(VISIBLE);

                if (marked){
                    if (doubt) setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_doubt));
                    else setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_maked));
                }else
                    setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_opened));
            }else {
                if (marked){
                    if (doubt) setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_doubt));
                    else setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_maked));
                }else if (opened)
                    configNumber(qtdFieldsMined());
            }

        }else if (opened){

            // Opened cells no longer take taps or long presses.
            binding.root.setClickable(false);
            binding.root.setBackground(null);
            binding.root.setOnClickListener(null);
            binding.root.setOnLongClickListener(null);

            if (mined){
                setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_exploded));
                binding.explosion.setVisibility(VISIBLE);
            }else{
                setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_opened));
                configNumber(qtdFieldsMined());
            }

        }else{
            // A closed cell shows the flag when marked, "?" when marked with doubt, and nothing
            // otherwise.
            setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_none));

            if (marked) {
                if (doubt) {
                    binding.number.setVisibility(VISIBLE);
                    binding.number.setText("?");
                    binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_doubt));
                }
                else binding.flag.setVisibility(VISIBLE);
            }
        }
    }

    private void configNumber(int mined){

        // Zero mined neighbours leaves the cell blank and attaches no helper listener.
        if (mined == 0) return;

        binding.number.setVisibility(VISIBLE);
        binding.number.setText(String.valueOf(mined));

        if (mined == 1) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_one));
        else if (mined == 2) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_two));
        else if (mined == 3) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_three));
        else if (mined == 4) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_four));
        else if (mined == 5) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_five));
        else if (mined == 6) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_six));
        else if (mined == 7) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_seven));
        else if (mined == 8) binding.number.setTextColor(ContextCompat.getColor(getContext(), R.color.number_eight));
        else Toast.makeText(getContext(), "Erro: 001", Toast.LENGTH_LONG).show();

        // Only numbered cells get the long press that highlights their neighbours.
        binding.number.setOnLongClickListener(new HelperLongClickListener());

    }

}
