/*
 * Lists tickets with plus and minus buttons that move single units between a ticket's remaining
 * stock and the user's selection. Each row's two quantity text views hold the live counts: addItem
 * and removeItem parse and rewrite them, and the click handler then adjusts the listed Tickets
 * object's qty and builds a fresh Tickets snapshot with a computed total. Snapshots live in
 * selectedTicket, at most one per item id; a snapshot replaces the old entry on each change and is
 * dropped once its selected count reaches zero. After every accepted click, the whole selection
 * list goes to the UpdateListener.
 */
package com.fenrotia.code.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.type.Tickets;
import com.fenrotia.code.R;
import com.fenrotia.code.interfaces.UpdateListener;
import com.fenrotia.code.utils.ThemeCustomization;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TicketDetailsAdapter extends RecyclerView.Adapter<TicketDetailsAdapter.ViewHolder> {
    /**
     * The listed Tickets objects are changed in place: qty goes down on plus and up on minus, so
     * their qty always shows the stock left.
     */
    private ArrayList<Tickets> mTickets;
    /**
     * The selection: one snapshot per item id. The listener receives this same list object on
     * every update.
     */
    private ArrayList<Tickets> selectedTicket;
    private UpdateListener mUpdateListener;
    private Context mContext;
    /**
     * Shared by all rows: addItem adds one, removeItem subtracts one, and every bind resets it to
     * zero. It therefore counts net clicks since the latest bind of any row.
     */
    private int count;

    public TicketDetailsAdapter(Context context, ArrayList<Tickets> tickets, UpdateListener updateListener) {
        this.mContext = context;
        this.mTickets = tickets;
        this.mUpdateListener = updateListener;
        this.selectedTicket = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ticket_details, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
        final DecimalFormat df = new DecimalFormat("##.00");
        // Binding a row, for example while scrolling, clears the running count for the whole
        // adapter, not just for this row.
        count = 0;

        if (mTickets != null) {
            ThemeCustomization.setBodyIconColorActive(viewHolder.ivPlus);
            ThemeCustomization.setBodyIconColor(viewHolder.ivminusGray);
            final Tickets ticket = mTickets.get(position);
            // Units of this ticket already chosen, so that a row bound again shows them.
            int selected = 0;
            for (Tickets chosen : selectedTicket) {
                if (chosen.getItemid().equals(ticket.getItemid())) {
                    selected = chosen.getSelectedQty();
                }
            }
            // Timed-entry tickets and sold-out tickets are hidden from the list
            if (!TextUtils.isEmpty(ticket.getTimedentry())) {
                viewHolder.itemView.setVisibility(View.GONE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else if (ticket.getQty() == 0 && selected == 0) {
                viewHolder.itemView.setVisibility(View.GONE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                // A reused holder may have been collapsed for a hidden ticket.
                viewHolder.itemView.setVisibility(View.VISIBLE);
                // Restores full width and wrapped height, undoing the zero-size params that a
                // hidden ticket may have left on a reused view.
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Plus is active only while stock remains, and minus only while units are
                // selected; the grey icons take their place otherwise.
                viewHolder.ivPlus.setVisibility(ticket.getQty() > 0 ? View.VISIBLE : View.GONE);
                viewHolder.ivPlusGray.setVisibility(ticket.getQty() > 0 ? View.GONE : View.VISIBLE);
                viewHolder.ivminus.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
                viewHolder.ivminusGray.setVisibility(selected > 0 ? View.GONE : View.VISIBLE);
                viewHolder.totalQty.setText(ticket.getQty() + "");
                viewHolder.selectedQty.setText(selected + "");
                viewHolder.tvItemName.setText(ticket.getItemname() + "");
                // A price that is not a number throws NumberFormatException here and stops the
                // bind.
                Float totAmount = Float.parseFloat(ticket.getPrice());
                // The price is shown with two decimals, so "12.5" displays as "12.50".
                viewHolder.tvItemPrice.setText(String.format("%.2f", totAmount) + " //");
                viewHolder.ivminus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // removeItem has already rewritten the text views when it returns true, so
                        // the selectedQty text read below is the new, lower count.
                        if (removeItem(viewHolder)) {
                            ticket.setQty(ticket.getQty() + 1);
                            // A fresh object keeps the selection apart from the listed ticket. Its
                            // qty is the remaining stock and its selected quantity comes from the
                            // row's text.
                            Tickets snapshot = new Tickets();
                            snapshot.setItemid(ticket.getItemid());
                            snapshot.setItemsection(ticket.getItemsection());
                            snapshot.setItemname(ticket.getItemname());
                            snapshot.setQty(ticket.getQty());
                            snapshot.setSelectedQty(Integer.parseInt(viewHolder.selectedQty.getText().toString()));
                            snapshot.setPrice(ticket.getPrice());
                            snapshot.setServicefee(ticket.getServicefee());
                            snapshot.setServicefeepromoter(ticket.getServicefeepromoter());
                            snapshot.setFacilityfee(ticket.getFacilityfee());
                            snapshot.setTimedentry(ticket.getTimedentry());
                            snapshot.setIsprimary(ticket.getIsprimary());
                            snapshot.setIssecondary(ticket.getIssecondary());
                            snapshot.setPrimaryno(ticket.getPrimaryno());
                            snapshot.setSecondaryno(ticket.getSecondaryno());
                            // Line total = selected units × (price + facility fee + service fee);
                            // for example, 2 × (10.00 + 1.50 + 0.50) = 24.00. The promoter service
                            // fee is copied but not added.
                            Float Total = snapshot.getSelectedQty() * (Float.parseFloat(ticket.getPrice()) + Float.parseFloat(ticket.getFacilityfee()) + Float.parseFloat(ticket.getServicefee()));
                            Log.e("TAG", "TEST " + String.format("%.2f", Total));
                            snapshot.setTotal(String.format("%.2f", Total));
                            // Upsert by item id: an existing entry is replaced, or removed when
                            // the new selected count is zero, and an unseen id is appended.
                            if (selectedTicket.size() == 0) {
                                selectedTicket.add(snapshot);
                            } else {
                                boolean duplicate = false;
                                for (int i = 0; i < selectedTicket.size(); i++) {
                                    if (selectedTicket.get(i).getItemid().equals(snapshot.getItemid())) {
                                        if (snapshot.getSelectedQty() == 0) {
                                            selectedTicket.remove(i);
                                        } else {
                                            selectedTicket.set(i,snapshot);
                                        }
                                        duplicate = true;
                                    }
                                }
                                if (!duplicate) {
                                    selectedTicket.add(snapshot);
                                }
                            }

                            // The minus path reports the ticket's unit price with false, while the
                            // plus path reports the snapshot's line total with true.
                            mUpdateListener.updateUi(count, ticket.getPrice(), false, selectedTicket);
                        }
                    }
                });

                viewHolder.ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // addItem returns false when the shown stock is zero. In that case nothing
                        // else changes and the listener is not called.
                        if (addItem(viewHolder)) {
                            // Taking a unit lowers the listed ticket's stock, which keeps its qty
                            // equal to the row's totalQty text.
                            ticket.setQty(ticket.getQty() - 1);
                            Tickets snapshot = new Tickets();
                            snapshot.setItemid(ticket.getItemid());
                            snapshot.setItemsection(ticket.getItemsection());
                            snapshot.setItemname(ticket.getItemname());
                            snapshot.setQty(ticket.getQty());
                            snapshot.setSelectedQty(Integer.parseInt(viewHolder.selectedQty.getText().toString()));
                            snapshot.setPrice(ticket.getPrice());
                            snapshot.setServicefee(ticket.getServicefee());
                            snapshot.setServicefeepromoter(ticket.getServicefeepromoter());
                            snapshot.setFacilityfee(ticket.getFacilityfee());
                            snapshot.setTimedentry(ticket.getTimedentry());
                            snapshot.setIsprimary(ticket.getIsprimary());
                            snapshot.setIssecondary(ticket.getIssecondary());
                            snapshot.setPrimaryno(ticket.getPrimaryno());
                            snapshot.setSecondaryno(ticket.getSecondaryno());
                            snapshot.setItemname(ticket.getItemname());
                            Float Total = snapshot.getSelectedQty() * (Float.parseFloat(ticket.getPrice()) + Float.parseFloat(ticket.getFacilityfee()) + Float.parseFloat(ticket.getServicefee()));
                            Log.e("TAG", "TEST " + String.format("%.2f", Total));
                            snapshot.setTotal(String.format("%.2f", Total));
                                // Same per-id upsert as the minus path: replace the entry, remove
                                // it on zero, or append it.
                                if (selectedTicket.size() == 0) {
                                    selectedTicket.add(snapshot);
                                } else {
                                    boolean duplicate = false;
                                    for (int i = 0; i < selectedTicket.size(); i++) {
                                        if (selectedTicket.get(i).getItemid().equals(snapshot.getItemid())) {
                                            if (snapshot.getSelectedQty() == 0) {
                                                selectedTicket.remove(i);
                                            } else {
                                                selectedTicket.set(i,snapshot);
                                            }
                                            duplicate = true;
                                        }
                                    }
                                    if (!duplicate) {
                                        selectedTicket.add(snapshot);
                                    }
                                }
                            Log.e("TAG", "TEST " + (snapshot.getSelectedQty() * (Float.parseFloat(ticket.getPrice()) + Float.parseFloat(ticket.getFacilityfee()) + Float.parseFloat(ticket.getServicefee()))));
                            // The plus path sends the formatted line total, so with 3 units at
                            // 10.00 + 1.50 + 0.50 the listener receives "36.00".
                            mUpdateListener.updateUi(count, snapshot.getTotal(), true, selectedTicket);
                        }
                    }
                });

            }
        }

    }

    @Override
    public int getItemCount() {
        return mTickets.size();
    }

    /**
     * Moves one unit from stock to selection using only the numbers shown in the row. For example,
     * stock 1 and selected 0 become stock 0 and selected 1, and plus turns grey because that was
     * the last unit. It returns true only when a unit moved.
     */
    private boolean addItem(ViewHolder holder) {
        boolean plusOneMore = false;
        int TotalQTY = Integer.parseInt(holder.totalQty.getText().toString());
        int selectedQTY = Integer.parseInt(holder.selectedQty.getText().toString());
        // With no stock left, the plus button is forced to grey and the caller is told that
        // nothing changed.
        if (TotalQTY > 0) {
            if (TotalQTY == 1) {
                holder.ivPlusGray.setVisibility(View.VISIBLE);
                holder.ivPlus.setVisibility(View.GONE);
            }
            holder.ivminusGray.setVisibility(View.GONE);
            holder.ivminus.setVisibility(View.VISIBLE);
            holder.selectedQty.setText("" + (selectedQTY + 1));
            holder.totalQty.setText("" + (TotalQTY - 1));
            // Counted only on a successful add, so rejected taps leave the shared count unchanged.
            count++;
            plusOneMore = true;
        } else {
            holder.ivPlusGray.setVisibility(View.VISIBLE);
            holder.ivPlus.setVisibility(View.GONE);
            plusOneMore = false;
        }
        return plusOneMore;
    }

    /**
     * The mirror of addItem: moves one unit from selection back to stock. For example, selected 1
     * and stock 0 become selected 0 and stock 1, and minus turns grey. It returns false, and greys
     * minus, when nothing is selected.
     */
    private boolean removeItem(ViewHolder holder) {
        boolean minusone = false;
        int TotalQTY = Integer.parseInt(holder.totalQty.getText().toString());
        int selectedQTY = Integer.parseInt(holder.selectedQty.getText().toString());
        if (selectedQTY > 0) {
            if (selectedQTY == 1) {
                holder.ivminusGray.setVisibility(View.VISIBLE);
                holder.ivminus.setVisibility(View.GONE);
            }
            holder.ivPlusGray.setVisibility(View.GONE);
            holder.ivPlus.setVisibility(View.VISIBLE);
            holder.selectedQty.setText("" + (selectedQTY - 1));
            holder.totalQty.setText("" + (TotalQTY + 1));
            count--;
            minusone = true;
        } else {
            holder.ivminusGray.setVisibility(View.VISIBLE);
            holder.ivminus.setVisibility(View.GONE);
            minusone = false;
        }
        return minusone;
    }

    private String twoDigitFormat(String num) {
        // Parses the text as a whole number and pads it to two decimals, so "7" becomes "7.00"; a
        // value such as "7.5" throws NumberFormatException.
        DecimalFormat df = new DecimalFormat("##.00");
        return df.format(Long.parseLong(num));
    }

    /**
     * Caches the row's views. The totalQty and selectedQty text views also serve as the row's
     * quantity state, so they must always contain plain integers.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView totalQty, selectedQty, tvItemName, tvItemPrice;
        private ImageView ivminus, ivPlus, ivPlusGray, ivminusGray;

        private ViewHolder(View itemView) {
            super(itemView);
            totalQty = itemView.findViewById(R.id.totalqty);
            selectedQty = itemView.findViewById(R.id.selectedqty);
            tvItemName = itemView.findViewById(R.id.itemName);
            tvItemPrice = itemView.findViewById(R.id.tvPrice);
            ivPlus = itemView.findViewById(R.id.ivPlus);
            ivminus = itemView.findViewById(R.id.ivMinus);
            ivPlusGray = itemView.findViewById(R.id.ivPlusGray);
            ivminusGray = itemView.findViewById(R.id.ivMinusGray);

        }
    }
}
