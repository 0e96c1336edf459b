/*
 * Shows one profile's location, status, preview grids of gifts and photos, a table of extended
 * fields, three counters, and block and report actions. newInstance adds the profile to the
 * session state and stores only its id in the arguments. onCreateView reads that id back, resolves
 * the profile, finds the views and wires the buttons. onResume and onLogin then call
 * bindDetailRows, which fills the table and ends with bindDetails for the summary views and grids.
 * The user field is shared by every click handler, so a block toggle changes the same Profile that
 * later rebinds read. All four kinds of grid cell share one clickGuard flag.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.LongExtra;
import com.talbevan.meet4u.server.FieldOption;
import com.talbevan.meet4u.server.Gift;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ProfileField;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows one profile's details. The profile is looked up in the profile cache by the contact id
 * stored in the arguments. onLogin later rebinds it with the loaded profile; onLogin and onResume
 * add the extended fields that the profile holds.
 */
public class UserDetailsFragment extends Fragment implements LoginCallback
{
    /**
     * Resolved from the session state in onCreateView and replaced in onLogin. The block and
     * report dialogs read it when clicked, and the block dialog changes it in place.
     */
    Profile user;
    /**
     * Argument key under which storeContactId writes the profile id and onCreateView reads it
     * back.
     */
    private static final LongExtra contactIdExtra = new LongExtra("contactId");
    private TextView locationView;
    private TextView statusView;
    private ViewGroup giftsGrid;
    private ViewGroup giftsGroup;
    private ViewGroup photosGrid;
    private ViewGroup photosGroup;
    private ViewGroup privateInfoGroup;
    private Button blockButton;
    private TextView followersCountView;
    private TextView likersCountView;
    private TextView visitorsCountView;
    /**
     * One flag passed to every OneShotClickListener in both grids, so gift cells, photo cells and
     * the two count cells all share the same guard.
     */
    private AtomicBoolean clickGuard = new AtomicBoolean(false);

    public UserDetailsFragment()
    {
        // Installs an empty bundle up front, so storeContactId can write into getArguments()
        // without creating one first.
        setArguments(new Bundle());
    }
    
    public static UserDetailsFragment newInstance(Profile profile)
    {
        // The profile must be in the session state before onCreateView runs, because that is where
        // the id stored below is resolved again.
        MeetApp.getInstance().getSessionState().addProfile(profile);
        UserDetailsFragment detailsFragment = new UserDetailsFragment();
        detailsFragment.storeContactId(profile);
        return detailsFragment;
    }

    /**
     * Rebinds the summary views. Each grid is cleared before it is filled, so repeated calls from
     * onResume and onLogin don't duplicate cells. It needs the views found in
     * onCreateView, including the count views.
     */
    private void bindDetails(Profile user)
    {
        locationView.setText(user.getLocation());
        String status = user.getStatusText();
        if (!TextUtils.isEmpty(status))
        {
            statusView.setText(status);
            statusView.setVisibility(View.VISIBLE);
        }
        else
        {
            statusView.setVisibility(View.GONE);
        }
        if (user.getGiftsCount() > 0)
        {
            giftsGrid.removeAllViews();
            addGiftItems(giftsGrid, user);
            giftsGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            giftsGroup.setVisibility(View.GONE);
        }
        if (user.getPhotoCount() > 0)
        {
            photosGrid.removeAllViews();
            addPhotos(photosGrid, user);
            photosGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            photosGroup.setVisibility(View.GONE);
        }

        // The followers counter is filled from getFavsMe.
        followersCountView.setText(Integer.toString(user.getFavsMe()));
        likersCountView.setText(Integer.toString(user.getLikersCount()));
        visitorsCountView.setText(Integer.toString(user.getGuestsCount()));
    }

    private void bindDetailRows(Profile user)
    {
        // Uses getView(), so this can only run after onCreateView has returned the layout.
        TableLayout detailsTable = (TableLayout)ViewFinder.find(getView(), R.id.details_table);
        // Clearing first lets repeated calls from onResume and onLogin replace the rows instead of
        // appending to them.
        detailsTable.removeAllViews();
        final List<ProfileField> profileFields = user.getExtendedFields();
        // A null or empty field list hides the whole private info group instead of showing an
        // empty table.
        if (profileFields != null && profileFields.size() > 0)
        {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            for (ProfileField field : profileFields)
            {
                // The row is inflated without attaching, so it takes the table's layout params,
                // and it is added explicitly once both texts are set.
                ViewGroup detailRow = (ViewGroup)inflater.inflate(R.layout.detail_row, detailsTable, false);
                TextView name = (TextView)ViewFinder.find(detailRow, R.id.name);
                TextView value = (TextView)ViewFinder.find(detailRow, R.id.value);
                name.setText(field.getCaption());
                // Joins option values with ", ", for example options "Tall" and "Slim" build
                // "Tall, Slim, " and the trim below leaves "Tall, Slim". With no options the
                // builder stays empty and the value is blank.
                StringBuilder sb = new StringBuilder();
                for (FieldOption option : field.getOptions())
                {
                    sb.append(option.getValue());
                    sb.append(", ");
                }
                // drop the trailing separator
                if (sb.length() > 0)
                {
                    sb.setLength(sb.length() - 2);
                }
                value.setText(sb.toString());
                detailsTable.addView(detailRow);
            }
            privateInfoGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            privateInfoGroup.setVisibility(View.GONE);
        }
        // Runs last, so every rebind of the rows also refreshes location, status, grids and
        // counters.
        bindDetails(user);
    }

    /**
     * Fills at most six cells. Up to five come from the loaded list, and the sixth depends on the
     * server count. With giftsCount 9, extraCount is 3, so the last cell reads "+4" for gifts six
     * to nine. With giftsCount 6 and six loaded gifts, the sixth gift is shown. With giftsCount 6
     * and only five loaded, nothing more is added. A null or empty list adds nothing, even when
     * the count is positive.
     */
    private void addGiftItems(ViewGroup giftsGroup, Profile user)
    {
        final int giftsCount = user.getGiftsCount();
        final List<Gift> gifts = user.getGifts();
        if (gifts != null && gifts.size() != 0)
        {
            for (int i = 0; i < gifts.size() && i < 5; i++)
            {
                addGiftItem(giftsGroup, gifts.get(i));
            }
            // the sixth cell shows either the sixth gift or the number of remaining gifts
            final int extraCount = giftsCount - 6;
            if (extraCount > 0)
            {
                TextView countItem = (TextView)getActivity().getLayoutInflater().
                        inflate(R.layout.blue_count_item, giftsGroup, false);
                // extraCount + 1 equals giftsCount - 5, which is the number of gifts not covered
                // by the five image cells.
                countItem.setText("+" + (extraCount + 1));
                giftsGroup.addView(countItem);
                // Tapping the count cell opens the same gift list as tapping any gift.
                countItem.setOnClickListener(new OneShotClickListener(clickGuard)
                {
                    @Override
                    public void onClicked(View v)
                    {
                        ViewGiftsActivity.start(getActivity(), user);
                    }
                });
            }
            else if (extraCount == 0 && gifts.size() == 6)
            {
                addGiftItem(giftsGroup, gifts.get(5));
            }
        }
    }

    /**
     * Inflates one gift cell, loads its image from the gift's URL and appends it. Inside the
     * listener, user is the fragment field, read at click time.
     */
    private void addGiftItem(ViewGroup giftsGrid, final Gift gift)
    {
        ImageView giftItem = (ImageView)getActivity().getLayoutInflater().
                inflate(R.layout.simple_gift_item, giftsGrid, false);
        UiUtils.loadImage(giftItem, gift.getImageUrl());
        giftsGrid.addView(giftItem);
        giftItem.setOnClickListener(new OneShotClickListener(clickGuard)
        {
            @Override
            public void onClicked(View v)
            {
                ViewGiftsActivity.start(getActivity(), user);
            }
        });
    }

    /**
     * Same six-cell layout as addGiftItems, driven by getPhotoCount and the loaded photo list. The
     * overflow cell uses the pink layout and switches the host activity to its photos fragment
     * instead of opening another screen.
     */
    private void addPhotos(ViewGroup photosGrid, final Profile profile)
    {
        final int photoCount = profile.getPhotoCount();
        final List<Image> photos = profile.getPhotos();
        if (photos != null && photos.size() != 0)
        {
            for (int i = 0; i < photos.size() && i < 5; i++)
            {
                // The index i is passed on, so a tapped photo opens in the full-screen view at
                // that position.
                addPhotoItem(photosGrid, profile, photos.get(i), i);
            }
            // the sixth cell shows either the sixth photo or the number of remaining photos
            final int extraCount = photoCount - 6;
            if (extraCount > 0)
            {
                TextView countItem = (TextView)getActivity().getLayoutInflater().
                        inflate(R.layout.pink_count_item, photosGrid, false);
                countItem.setText("+" + (extraCount + 1));
                photosGrid.addView(countItem);
                countItem.setOnClickListener(new OneShotClickListener(clickGuard)
                {
                    @Override
                    public void onClicked(View v)
                    {
                        ((UserActivity)getActivity()).showFragment(ProfileAction.PHOTOS);
                    }
                });
            }
            else if (extraCount == 0 && photos.size() == 6)
            {
                addPhotoItem(photosGrid, profile, photos.get(5), 5);
            }
        }
    }

    /**
     * position is the photo's index in profile.getPhotos(), from 0 to 5. The PhotoGridItem is
     * initialised and given the contact before the image is bound, and only then added to the
     * grid.
     */
    private void addPhotoItem(ViewGroup photosGrid, final Profile profile, final Image image, final int position)
    {
        final PhotoGridItem item = (PhotoGridItem)getActivity().getLayoutInflater().
                inflate(R.layout.photo_grid_item, photosGrid, false);
        item.init();
        item.setContact(profile);
        item.bind(image, position);
        photosGrid.addView(item);
        item.setOnClickListener(new OneShotClickListener(clickGuard)
        {
            @Override
            public void onClicked(View v)
            {
                PhotoFullActivity.start(getActivity(), profile, image, position);
            }
        });
    }

    @Override
    public void onLogin(Profile profile)
    {
        // The field is replaced before binding, so later block and report clicks act on the loaded
        // profile.
        user = profile;
        bindDetailRows(profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.user_details_fragment, container, false);
        final Bundle arguments = getArguments();
        final long contactId = contactIdExtra.get(arguments);
        // Looks up the profile cached by newInstance, using the id stored in the arguments.
        user = MeetApp.getInstance().getSessionState().getProfileById(contactId);
        locationView = (TextView)ViewFinder.find(v, R.id.location);
        // Location and status are set right away, and bindDetails sets them again whenever the
        // rows are rebound.
        locationView.setText(user.getLocation());
        statusView = (TextView)ViewFinder.find(v, R.id.status);
        String status = user.getStatusText();
        if (!TextUtils.isEmpty(status))
        {
            statusView.setText(status);
            statusView.setVisibility(View.VISIBLE);
        }
        else
        {
            statusView.setVisibility(View.GONE);
        }

        privateInfoGroup = (ViewGroup)ViewFinder.find(v, R.id.private_info_group);
        // Stays hidden until bindDetailRows finds at least one extended field.
        privateInfoGroup.setVisibility(View.GONE);
        giftsGroup = (ViewGroup)ViewFinder.find(v, R.id.gifts_group);
        giftsGrid = (ViewGroup)ViewFinder.find(v, R.id.gifts_grid);
        photosGroup = (ViewGroup)ViewFinder.find(v, R.id.photos_group);
        photosGrid = (ViewGroup)ViewFinder.find(v, R.id.photos_grid);

        Button giftButton = (Button)ViewFinder.find(v, R.id.gift_btn);
        giftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((UserActivity)getActivity()).showFragment(ProfileAction.GIVE_GIFT);
            }
        });

        // The host must be a MeetActivity for dialogs and server calls. The gift button and the
        // photo count cell also cast it to UserActivity when clicked.
        final MeetActivity meetActivity = (MeetActivity)getActivity();

        blockButton = (Button)ViewFinder.find(v, R.id.block);
        blockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(meetActivity);
                // The dialog's title and message come from the blacklist state at the moment of
                // the click.
                if (!user.isInBlackList())
                {
                    builder.setTitle(R.string.block_lbl);
                    builder.setMessage(R.string.block_msg);
                }
                else
                {
                    builder.setTitle(R.string.unblock_lbl);
                    builder.setMessage(R.string.unblock_msg);
                }
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        meetActivity.suppressDialog();
                        // The request is chosen from the state before the toggle. The local flag
                        // and the button label then flip at once, without waiting for the server
                        // callback.
                        if (user.isInBlackList())
                        {
                            meetActivity.serverApi.unblockUser(user.getProfileId(),
                                new ServerCallback(meetActivity));
                        }
                        else
                        {
                            meetActivity.serverApi.blockUser(user.getProfileId(),
                                new ServerCallback(meetActivity));
                        }
                        user.toggleBlackList();
                        updateBlockButton(user.isInBlackList());
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        // Gives the button its first label, which is the action a tap would perform.
        updateBlockButton(user.isInBlackList());
        
        Button reportBtn = (Button)ViewFinder.find(v, R.id.complain);
        reportBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(meetActivity);
                builder.setTitle(R.string.report_choose_title);
                // Item 0 is ignored, and item n maps to contentCategories[n - 1]. For example,
                // choosing item 2 reports with contentCategories[1].
                builder.setItems(R.array.report_reasons, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // the first item is not a report reason
                        if (which > 0)
                        {
                            meetActivity.suppressDialog();
                            meetActivity.serverApi.reportUser(user.getProfileId(),
                                MeetActivity.contentCategories[which - 1],
                                new ServerCallback(meetActivity));
                        }
                    }
                });
                Dialog dialog = builder.create();
                // Lets a tap outside the list close the dialog with no report sent.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // The counters are found last, and bindDetails writes to them, so binding must not run
        // before onCreateView has got this far.
        followersCountView = (TextView)ViewFinder.find(v, R.id.num_followers);
        likersCountView = (TextView)ViewFinder.find(v, R.id.num_likers);
        visitorsCountView = (TextView)ViewFinder.find(v, R.id.num_visitors);
        
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onCreateView has already found every view bindDetailRows touches and returned the view,
        // because onResume runs after it.
        bindDetailRows(user);
    }

    /**
     * Shows "unblock" while the profile is blacklisted and "block" otherwise, which is the action
     * the next tap would take.
     */
    private void updateBlockButton(boolean inBlackList)
    {
        if (inBlackList)
        {
            blockButton.setText(R.string.unblock_lbl);
        }
        else
        {
            blockButton.setText(R.string.block_lbl);
        }
    }

    public void storeContactId(Profile profile)
    {
        // Writes into the bundle installed by the constructor, which newInstance relies on before
        // it returns the fragment.
        contactIdExtra.put(getArguments(), profile.getProfileId());
    }
}
