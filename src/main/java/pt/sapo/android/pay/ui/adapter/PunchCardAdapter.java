/*
 * Displays loyalty cards in a RecyclerView and turns a tap on a card into the next screen for its
 * program type. Each PunchCardElementObject from myData is bound into a recycled ViewHolder. The
 * constructor fixes a per-card pixel width and density once. Every bind passes them, with the
 * card's API image and logo sizes, to PayUtils.getPunchCardSize, and the resulting sizes drive
 * both the view layout and the Thumbs URLs that Ion loads. Image loads are kept as futures in the
 * holder so a later bind can cancel them. Binding, clicks and the mutators insert, addAll, remove
 * and clear all share myData, and none of the mutators notify the RecyclerView themselves.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ImageViewFuture;

import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.PunchCardDetailDark;
import pt.sapo.android.pay.ui.PunchCardDetailWhite;
import pt.sapo.android.pay.ui.PunchCardSubscribe;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramFragment;
import pt.sapo.android.pay.ui.topLevel.LoyaltyProgram;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PunchCardSize;
import pt.sapo.android.pay.utils.ui.PayImageView;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject.PunchCardElementObject;
import pt.sapo.android.paysdk.utils.LoyaltyProgramType;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.Thumbs;
import pt.sapo.mobile.android.sapokit.common.VersionCodes;

public class PunchCardAdapter extends RecyclerView.Adapter<PunchCardAdapter.ViewHolder> {

    private static final String TAG = PunchCardAdapter.class.getSimpleName();
    /**
     * Used for dimension lookups in the constructor, for the expiration message string and,
     * through its application context, for Ion loads.
     */
    private Context context = null;
    /**
     * Stays null until insert or the list form of addAll creates it; getItemCount reports 0 while
     * it is null.
     */
    private List<PunchCardElementObject> myData;
    /**
     * Receives the clicked position and element, and its activity starts every detail or subscribe
     * screen.
     */
    private LoyaltyProgramFragment myFragment;

    /**
     * Per-card width in pixels; both constructor branches overwrite this starting value.
     */
    private int width = 400;
    /**
     * Stays 1 unless the constructor gets a positive density.
     */
    private float density = 1;

    public PunchCardAdapter(Context context, LoyaltyProgramFragment frag, int width, float density) {

        this.context = context;
        this.myFragment = frag;

        // With a width of 1080 and padding_size_small of 8 px this gives 1080/2 - 16 = 524;
        // integer division drops the half pixel of an odd width.
        if(width>0){
            this.width = width/2 //half of the available width, one card per column
                    - (this.context.getResources().getDimensionPixelSize(R.dimen.padding_size_small) * 2); //minus the padding on both sides
            Log.v(TAG, "PunchCardAdapter: item padding: " + this.context.getResources().getDimensionPixelSize(R.dimen.padding_size_small));
            Log.v(TAG, "PunchCardAdapter: width: " + this.width);
        }else{
            // A width of zero or less falls back to 160 minus the same padding, for example 160 -
            // 16 = 144 with 8 px padding.
            this.width = 160 //default width
                    - (this.context.getResources().getDimensionPixelSize(R.dimen.padding_size_small) * 2); //minus the padding on both sides
        }
        // A density of zero or less is ignored and the default of 1 is kept.
        if(density>0){
            this.density=density;
        }
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the item view itself; the
     * holder looks up the child views once.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_punch_card, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Fills a recycled holder for the card at position: it cancels old loads, resets visibilities,
     * sizes the views, starts image loads and sets the ribbon by program type.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A holder can be rebound while an Ion load for its previous card is still running;
        // cancelling stops that old image from landing in a view that now shows another card.
        if(holder.futureImageViewBkg!=null && !holder.futureImageViewBkg.isCancelled())
            holder.futureImageViewBkg.cancel(true); //canceling the previous loading
        if(holder.futureImageViewTop!=null && !holder.futureImageViewTop.isCancelled())
            holder.futureImageViewTop.cancel(true); //canceling the previous loading

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        PunchCardObject.PunchCardElementObject pc = myData.get(position);

        //bkg
        holder.fl_parent.setTag(position);
        // A new listener is made on every bind; the position it uses is looked up only when the
        // card is clicked.
        holder.fl_parent.setOnClickListener(clickOnItem());

        //reset the views
        holder.iv_gift.setVisibility(View.GONE);
        // A recycled holder keeps the visibilities of its last card, so they are reset here and
        // each switch case below starts from a known state.
        holder.tv_points.setVisibility(View.GONE);
        holder.ll_stamps_num.setVisibility(View.VISIBLE);
        // Clears the previous card's bitmap so it does not show while the new image loads or when
        // this card has no image URL.
        holder.iv_bkg.setImageDrawable(null);
        //top - hidden by default
        holder.iv_top.setVisibility(View.GONE);

        //set the default colour for the bkg
        String colour = PayUtils.getColour(pc.getCardImageMostCommonHexColor());

        // pc.print() is evaluated for this debug line on every bind.
        Log.d(TAG, "getView: " + pc.print());

        PunchCardSize punchCardSize = PayUtils.getPunchCardSize(width, density,
                pc.getCardImageWidth() , pc.getCardImageHeight(),
                pc.getCardLogoWidth(), pc.getCardLogoHeight());

        //bkg size do bkg e do top right alinhado com este que tem os numeros para o punchcard (ou para o do simple tambem)
        holder.iv_bkg.getLayoutParams().width = punchCardSize.cardImageWidth;
        // The top-right ribbon gets the same size and minimum size as the background so it
        // overlays the card exactly.
        holder.iv_bkg.getLayoutParams().height = punchCardSize.cardImageHeight;
        holder.iv_top_right.getLayoutParams().width = punchCardSize.cardImageWidth;
        holder.iv_top_right.getLayoutParams().height = punchCardSize.cardImageHeight;
        holder.iv_top_right.setMinimumWidth(punchCardSize.cardImageWidth);
        holder.iv_top_right.setMinimumHeight(punchCardSize.cardImageHeight);

        //bkg image + size
        if (pc.getCardImageWidth() > 0 && pc.getCardImageHeight() > 0 && !TextUtils.isEmpty(pc.getCardImageUrl())) {
            //bkg url + size
            String url = pc.getCardImageUrl();
            // The background image is loaded only when the API gives a positive width and height
            // and a non-empty URL; otherwise only the colour set below shows.
            Log.v(TAG, "getView: bkg url: " + url);

            // Requests a PNG thumbnail at exactly the computed card size and centre-cropped, so it
            // fills the view without scaling gaps.
            String thumbsBackgroundURL = Thumbs.create(url)
                    .setImageFormat(Thumbs.ThumbsImageFormat.PNG)
                    .setWidth(punchCardSize.cardImageWidth)
                    .setHeight(punchCardSize.cardImageHeight)
                    .setCropCenter()
                    .buildThumbsUrl();

            Log.v(TAG, "getView: Logo: thumbsBackgroundURL: " + thumbsBackgroundURL);

            // The future is stored in the holder so the next bind can cancel it; when this branch
            // is skipped the field keeps the previous, already cancelled future.
            holder.futureImageViewBkg = Ion.with(context.getApplicationContext())
                .load(thumbsBackgroundURL)
                .withBitmap()
                .intoImageView(holder.iv_bkg);
        }

        //bkg color
        Log.v(TAG, "getView: bkg colour: " + colour);

        // The colour sits behind the image and shows while it loads or when there is none.
        // setBackground exists from API 16, and older versions use setBackgroundDrawable.
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if(VersionCodes.SUPPORTS_JELLY_BEAN)
            holder.iv_bkg.setBackground(new ColorDrawable(Color.parseColor(colour)));
        else
            holder.iv_bkg.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colour)));

        Log.v(TAG, "getView: card bkg: api: " + pc.getCardImageWidth() + "x" + pc.getCardImageHeight()
                + "\t\tiv: " + holder.iv_bkg.getLayoutParams().width
                + "x" + holder.iv_bkg.getLayoutParams().height);


        //top image + size
        if (pc.getCardLogoWidth() > 0 && pc.getCardLogoHeight() > 0 && !TextUtils.isEmpty(pc.getCardLogoUrl())) {

            //set size
            holder.iv_top.getLayoutParams().width = punchCardSize.cardLogoWidth;
            // The logo is sized and shown only when its API width, height and URL are all present.
            holder.iv_top.getLayoutParams().height = punchCardSize.cardLogoHeight;

            holder.iv_top.setVisibility(View.VISIBLE);
            String cardLogoUrl = pc.getCardLogoUrl();
            Log.v(TAG, "getView: Logo: url: " + cardLogoUrl);
            // The thumbnail is requested at the logo view size just set and, unlike the
            // background, without centre crop.
            String thumbsURL = Thumbs.create(cardLogoUrl)
                    .setImageFormat(Thumbs.ThumbsImageFormat.PNG)
                    .setWidth(holder.iv_top.getLayoutParams().width)
                    .setHeight(holder.iv_top.getLayoutParams().height)
                    .buildThumbsUrl();

            Log.v(TAG, "getView: Logo: thumbsURL: " + thumbsURL);

            holder.futureImageViewTop = Ion.with(context.getApplicationContext())
                    .load(thumbsURL)
                    .withBitmap()
                    .intoImageView(holder.iv_top);

            Log.v(TAG, "getView: Logo: api: " + pc.getCardLogoWidth() + "x" + pc.getCardLogoHeight()
                    + "\t\tiv: " + holder.iv_top.getLayoutParams().width
                    + "x" + holder.iv_top.getLayoutParams().height);

        } else {
            //no top image + size
            holder.iv_top.setVisibility(View.GONE);
            // Hiding again repeats the reset above, so this branch stays correct even if that
            // reset is moved.
            Log.v(TAG, "getView: Logo: no logo");
            Log.v(TAG, "getView: Logo: api: " + pc.getCardLogoWidth() + "x" + pc.getCardLogoHeight());
        }

        // Every case below sets iv_gift, tv_points, ll_stamps_num and the ribbon. Only PC_STAMP
        // shows the stamp counter, only PC_BONUS shows the gift, and tv_points is hidden for every
        // type.
        Log.v(TAG, "getView: type: " + pc.getProgramType());
        //show the top ribbon indicating the punchcard state: expired, pending, etc
        switch (pc.getProgramType()) {
            // PF_SIMPLE_ADD and PF_PUNCH share the pf_pc_add ribbon, and a click on either opens
            // the subscribe screen.
            case PF_SIMPLE_ADD:
                Log.v(TAG, "getView: simple: " + pc.printSimple());
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);

                //define the top ribbon
               holder.iv_top_right.setBackgroundResource(R.drawable.pf_pc_add);
                break;
            case PF_SIMPLE_NOT_ADD:
                Log.v(TAG, "getView: simple: " + pc.printSimple());
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);

                //define the top ribbon
                holder.iv_top_right.setBackgroundResource(R.drawable.pf_normal);
                break;
            case PF_PUNCH:
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);

                //define the top ribbon
                    holder.iv_top_right.setBackgroundResource(R.drawable.pf_pc_add);
                break;
            case PC_STAMP:
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                //stamps num
                holder.ll_stamps_num.setVisibility(View.VISIBLE);
                // Shows current and total punches side by side, for example "3" and "10" for a
                // card with 3 of 10 punches.
                holder.iv_top_right.setBackgroundResource(R.drawable.pf_normal);
                holder.tv_stamps_num_1.setText(pc.getCurrentNumberOfPunches()+"");
                holder.tv_stamps_num_2.setText(pc.getTotalNumberPunchesEvents()+"");
                break;
            case PC_BONUS:
                //gift
                holder.iv_gift.setVisibility(View.VISIBLE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);


                //define the top ribbon
                    holder.iv_top_right.setBackgroundResource(R.drawable.pf_normal);
                break;
            case SC:
                Log.v(TAG, "getView: simple: " + pc.printSimple());
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);
                //define the top ribbon
                holder.iv_top_right.setBackgroundResource(R.drawable.pf_normal);
                break;
            // Pending-merchant and proposal-pending cards get their own ribbons; a click on the
            // first is handed to LoyaltyProgram, the second opens the subscribe screen.
            case SC_PENDING_MERCHANT:
                Log.v(TAG, "getView: simple: " + pc.printSimple());
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);
                //define the top ribbon
                holder.iv_top_right.setBackgroundResource(R.drawable.pf_simple_pendente);
                break;

            case SC_PROPOSAL_PENDING_CLIENT:
                Log.v(TAG, "getView: simple: " + pc.printSimple());
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);
                //define the top ribbon
                holder.iv_top_right.setBackgroundResource(R.drawable.pf_simple_proposto);
                break;
            // Expired cards get the expired ribbon, and a click on them opens the expiration
            // dialog instead of a screen.
            case EXPIRED:
                holder.iv_gift.setVisibility(View.GONE);
                holder.tv_points.setVisibility(View.GONE);
                holder.ll_stamps_num.setVisibility(View.GONE);
                holder.iv_top_right.setBackgroundResource(R.drawable.pf_simple_expirado);
                break;

            //NULL and REJECTED
            default:
                // SC_REJECTED and NULL have no case and land here. Only the stamps are hidden
                // because gift and points are still GONE from the reset, and resource 0 removes
                // any ribbon left from an earlier card.
                holder.ll_stamps_num.setVisibility(View.GONE);
                holder.iv_top_right.setBackgroundResource(0);
                Log.w(TAG, "getView: this should not happen: no type");
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing before the first insert
        // or addAll.
        return myData == null ? 0 : myData.size();
    }

    /**
     * On a null list a new list is made and the object goes in at position 0 whatever index says.
     * Otherwise an index outside 0..size throws IndexOutOfBoundsException.
     */
    public void insert(PunchCardElementObject object, int index){
        if(myData!= null){
            myData.add(index, object);
        }else{
            myData = new ArrayList<>();
            myData.add(object);
        }
    }

    /**
     * This single-object form appends only when the list already exists; on a null list the object
     * is dropped.
     */
    public void addAll(PunchCardElementObject object){
        if(myData!= null){
            myData.add(object);
        }
    }

    /**
     * The first call creates the list; a null argument list makes ArrayList.addAll throw
     * NullPointerException.
     */
    public void addAll(List<PunchCardElementObject> object){
        if(myData!= null){
            myData.addAll(object);
        }else{
            myData = new ArrayList<>();
            myData.addAll(object);
        }
    }

    /**
     * Removes only the first element whose templateId equals the argument's and returns its index
     * so the caller can notify the RecyclerView. Returns -1 when the list or argument is null or
     * nothing matches.
     */
    public int remove(final PunchCardObject.PunchCardElementObject punchCardElementObjectClicked) {
        if(myData != null && punchCardElementObjectClicked!=null){
            for(int i=0; i<myData.size();i++){
                if(myData.get(i).getTemplateId() == punchCardElementObjectClicked.getTemplateId()){
                    Log.v(TAG, "remove: template id was removed: " + myData.get(i).getTemplateId());
                    myData.remove(i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when the list is null or empty; otherwise an out-of-range position throws.
     */
    public PunchCardElementObject getItem(int position) {
        return isNotEmpty()?myData.get(position):null;
    }

    /**
     * Empties the list and replaces it with a new one; a null list stays null, which getItemCount
     * still reports as 0.
     */
    public void clear() {
        if(isNotEmpty()){
            myData.clear();
            myData = new ArrayList<>();
        }
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item's root view, which is the click target and also carries the position tag.
         */
        View fl_parent;
        PayImageView iv_bkg;
        PayImageView iv_top;
        View iv_gift;
        View tv_points;
        ImageView iv_top_right;
        View ll_stamps_num;
        TextView tv_stamps_num_1;
        TextView tv_stamps_num_2;

        /**
         * Loads started by the last bind, null until that holder first loads an image;
         * onBindViewHolder cancels them before rebinding.
         */
        ImageViewFuture futureImageViewBkg;
        ImageViewFuture futureImageViewTop;

        public ViewHolder(View v) {
            super(v);
            fl_parent=v;

            // The casts rely on these ids having the matching view types in list_item_punch_card.
            iv_top_right = (ImageView) v.findViewById(R.id.iv_top_right);
            iv_bkg = (PayImageView) v.findViewById(R.id.iv_bkg);
            iv_top = (PayImageView) v.findViewById(R.id.iv_top);
            iv_gift = v.findViewById(R.id.iv_gift);
            tv_points = v.findViewById(R.id.tv_points);
            ll_stamps_num = v.findViewById(R.id.ll_stamps_num);
            tv_stamps_num_1 = (TextView) v.findViewById(R.id.tv_stamps_num_1);
            tv_stamps_num_2 = (TextView) v.findViewById(R.id.tv_stamps_num_2);
        }
    }

    /**
     * True only when the list exists and holds at least one card.
     */
    private boolean isNotEmpty() {
        return myData != null && myData.size()>0;
    }

    /**
     * Listener for click on punchcard doing the creation of the intent to show the detail for the LoyaltyProgram object
     *
     * @return the View.OnClickListener with the listener for punchcard click
     */
    private View.OnClickListener clickOnItem() {
        // A new listener is returned for each bind, but it holds no per-item state; everything is
        // read from myData when the click happens.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The adapter position is read from the RecyclerView at click time, so it matches
                // the item this card shows now; the tag is refreshed with it.
                int position = ((RecyclerView) v.getParent()).getChildAdapterPosition(v);
                // The cast holds because the clicked view is the item root, a direct child of the
                // RecyclerView. NO_POSITION comes back when the item was removed or the data
                // changed before layout, and such clicks are ignored.
                if (position == RecyclerView.NO_POSITION) return;
                v.setTag(position);
                Log.v(TAG, "clicnOnItemAtList: position: " + position);
                // The fragment gets the position and element before any screen or dialog is
                // started.
                myFragment.setPositionClicked(position, myData.get(position));

                LoyaltyProgramType type = myData.get(position).getProgramType();
                Log.v(TAG, "clicnOnItemAtList: type: " + type.toString());

                //switch and launch the correct activity
                switch (type) {
                    //subscribe page
                    case PF_SIMPLE_ADD:
                    // These three types open the subscribe screen with the card colour and the
                    // card as JSON. Every launch here uses request code 43, so results reach the
                    // hosting activity with that same code.
                    case PF_PUNCH:
                    case SC_PROPOSAL_PENDING_CLIENT:
                        String colourPf = PayUtils.getColour(myData.get(position).getCardImageMostCommonHexColor());
                        myFragment.getActivity().startActivityForResult(
                                new Intent(myFragment.getActivity(), PunchCardSubscribe.class)
                                        .putExtra("COLOUR", colourPf)
                                        .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(myData.get(position))),
                                43);
                        break;

                    //detail page, dark or white depending on the card colour
                    case PF_SIMPLE_NOT_ADD:
                    case PC_STAMP:
                    case PC_BONUS:
                    case SC:
                        // The card colour picks the detail theme: luminance below 0.5 opens
                        // PunchCardDetailDark, otherwise PunchCardDetailWhite. For example, 0.3
                        // opens the dark screen and 0.5 or more opens the white one.
                        String colourPc = PayUtils.getColour(myData.get(position).getCardImageMostCommonHexColor());
                        float luminance = PayUtils.luminanceOption1(colourPc);
                        if(luminance<0.5) {
                            myFragment.getActivity().startActivityForResult(
                                    new Intent(myFragment.getActivity(), PunchCardDetailDark.class)
                                            .putExtra("COLOUR", colourPc)
                                            .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(myData.get(position))),
                                    43);
                        } else {
                            myFragment.getActivity().startActivityForResult(
                                    new Intent(myFragment.getActivity(), PunchCardDetailWhite.class)
                                            .putExtra("COLOUR", colourPc)
                                            .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(myData.get(position))),
                                    43);
                        }
                        break;
                    //calling on click from LoyaltyProgram
                    case SC_PENDING_MERCHANT:
                        ((LoyaltyProgram)myFragment.getActivity()).onPendingByMerchantClick(v);
                        // The cast holds only when the fragment's activity is a LoyaltyProgram;
                        // any other host throws ClassCastException.
                        break;
                    //don't do anything when they are null or rejected
                    case SC_REJECTED:
                    // SC_REJECTED and NULL cards only log and open nothing.
                    case NULL:
                        Log.w(TAG, "clicnOnItemAtList: should not happen: null or rejected");
                        break;
                    //show the dialog saying about expired
                    case EXPIRED:
                        // The message is built from the formatted expiration date and the merchant
                        // name. Any exception while building it or showing the dialog is logged
                        // and no dialog appears.
                        try {
                            String msgExpiration = context.getString(R.string.pc_card_dialog_msg_expiration,
                                    PayUtils.getDateFormatPc(myData.get(position).getExpirationDate()),
                                    myData.get(position).getMerchantName());
                            // The card id is handed to the fragment before the dialog opens.
                            myFragment.setCardId(myData.get(position).getCardId());
                            myFragment.showExpirationDialog(msgExpiration);
                        } catch (Exception e) {
                            Log.e(TAG, "clicnOnItemAtList: ", e);
                        }
                        break;
                    default:
                        Log.w(TAG, "clicnOnItemAtList: should not happen");
                }
            }
        };
    }

}
