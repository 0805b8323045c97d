/*
 * Binds one row of a two-column grid from a SiteDetailCellBean. The first element of its items
 * fills the left half, and a second element, when there is one, fills the right half. setData
 * works through a fixed decision tree: first the bean's cell type (CellPart, CellOutput, or any
 * other type), then the item's enable, open and selected flags. From that it writes the icon, name
 * color, switch image, status text, gravity, color and background for that half. Anything one call
 * sets stays on the views until a later call overwrites it, so each branch sets the visibility of
 * the switch and status views it relies on.
 */
package com.minovan.contact.ui.home

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.minovan.contact.R
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.BaseViewHolder
import com.minovan.contact.bean.SiteCellVisitable
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType
import com.minovan.contact.bean.SiteDetailInterface
import com.minovan.contact.bean.isEnable
import com.minovan.contact.bean.isOpen
import com.minovan.contact.bean.isSelected
import com.minovan.contact.bean.name

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

/**
 * Holds twelve view references, six per half. leftView, leftSwitchIM, rightView and rightSwitchIM
 * are public, so code outside the holder can reach them; the other eight are private.
 */
class SiteDetailCellViewHolder(view: View) : BaseViewHolder<SiteCellVisitable>(view) {

    /**
     * An item that is not a SiteDetailCellBean is skipped, and the views keep whatever a previous
     * call left on them. position and adapter are not read. For example, a CellOutput bean with
     * one enabled, open, unselected item gives: left status text site_output_open aligned to the
     * start, output_normal icon, #85849C name, blue_open switch, white status text, gray grid, and
     * a hidden right half.
     */
    override fun setData(t: SiteCellVisitable, position: Int, adapter: BaseAdapter<SiteCellVisitable>) {
        if (t is SiteDetailCellBean) {
            // Every bean needs a non-null items list with at least one element. A null list throws
            // NullPointerException at items!!, an empty one throws IndexOutOfBoundsException, and
            // an element that is not a SiteDetailInterface throws ClassCastException. name,
            // isOpen, isEnable and isSelected are read through properties imported from the bean
            // package.
            val leftData = t.items!![0] as SiteDetailInterface
            leftNameTV.text = leftData.name
            // The open flag is read once, and it then decides both the status text and which
            // switch drawable is used.
            val leftOpen = leftData.isOpen
            // Both halves use the bean's single type, so the left and right items always share one
            // layout style. Any type other than CellPart or CellOutput falls through to the last
            // else branch.
            val type = t.type
            if (type == SiteDetailCellType.CellPart) {
                //分流开关
                if (leftData.isEnable) {
                    // In an enabled part cell the switch image and short status text are shown and
                    // the long label is hidden. The disabled branch below swaps them, so each
                    // branch has to set all three visibilities itself.
                    leftSwitchIM.visibility = View.VISIBLE
                    leftStatusTV.visibility = View.VISIBLE
                    leftPartStatusTV.visibility = View.INVISIBLE
                    // An open switch aligns its status text to the start, and a closed one aligns
                    // it to the end. Only isOpen picks the string and the gravity; selection
                    // changes colors and drawables only.
                    if (leftOpen) {
                        leftStatusTV.text = context.getString(R.string.site_part_open)
                        leftStatusTV.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        // Selected gives the part_sel icon, white name, green_open switch, #85849C
                        // status text and green grid. Unselected gives the part_normal icon,
                        // #85849C name, blue_open switch, white status text and gray grid.
                        if (leftData.isSelected) {
                            //分流开左     bg:ic_site_cell_part_sel
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_sel))
                            leftNameTV.textColor = Color.parseColor("#FFFFFF")
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_green_open))
                            leftStatusTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                        } else {
                            //分流开R      bg:ic_site_cell_part_normal
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_open))
                            leftStatusTV.textColor = Color.parseColor("#FFFFFF")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                        }
                    } else {
                        // Worked case: an enabled, closed, selected part item shows
                        // site_part_close aligned to the end, the part_sel icon, a white name, the
                        // green_close switch, #85849C status text and a green grid.
                        leftStatusTV.text = context.getString(R.string.site_part_close)
                        leftStatusTV.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        if (leftData.isSelected) {
                            //分流关左
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_sel))
                            leftNameTV.textColor = Color.parseColor("#FFFFFF")
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_green_close))
                            leftStatusTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                        } else {
                            //分流关R
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            // When closed and unselected, the switch turns gray_close and the
                            // status text #85849C. So in an enabled part cell the status text is
                            // white only when the item is open and unselected.
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_gray_close))
                            leftStatusTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                        }
                    }
                } else {
                    // 分流常开/关左     bg:ic_site_cell_part_normal
                    leftSwitchIM.visibility = View.INVISIBLE
                    // A part item that is not enabled hides the switch and short status and shows
                    // leftPartStatusTV with its own text, color and background drawable.
                    // leftSwitchIM's image and leftStatusTV's gravity are not touched here, so
                    // they keep the previous bind's values while hidden.
                    leftStatusTV.visibility = View.INVISIBLE
                    leftPartStatusTV.visibility = View.VISIBLE
                    // Open gives site_part_open_long in #058E41 on green_disable. Closed gives
                    // site_part_close_long in #A1A1A1 on gray_disable.
                    if (leftOpen) {
                        leftPartStatusTV.text = context.getString(R.string.site_part_open_long)
                        leftPartStatusTV.textColor = Color.parseColor("#058E41")
                        leftPartStatusTV.backgroundDrawable = context.getDrawable(R.drawable.ic_site_switch_green_disable)
                    } else {
                        leftPartStatusTV.text = context.getString(R.string.site_part_close_long)
                        leftPartStatusTV.textColor = Color.parseColor("#A1A1A1")
                        leftPartStatusTV.backgroundDrawable = context.getDrawable(R.drawable.ic_site_switch_gray_disable)
                    }
                    // In this branch selection is not read, so a selected disabled part item gets
                    // the same part_normal icon, #85849C name and gray grid as an unselected one.
                    leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                    leftNameTV.textColor = Color.parseColor("#85849C")
                    leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                }
            } else if (type == SiteDetailCellType.CellOutput) {
                // Output cells set visibility before checking isEnable. Enabled and disabled
                // outputs alike show the switch image and short status text and never the long
                // label view.
                leftSwitchIM.visibility = View.VISIBLE
                leftStatusTV.visibility = View.VISIBLE
                leftPartStatusTV.visibility = View.INVISIBLE
                //输出开关
                if (leftData.isEnable) {
                    //输出位可以开关
                    if (leftOpen) {
                        //输出开左
                        leftStatusTV.text = context.getString(R.string.site_output_open)
                        // The same start/end alignment rule as part cells: open text sits at the
                        // start, closed text at the end.
                        leftStatusTV.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        // A selected output differs from a selected part item. It uses the blue
                        // grid instead of green, the blue_open_sel switch, and #034583 status text
                        // instead of #85849C.
                        if (leftData.isSelected) {
                            //输出开左
                            //bg ic_site_cell_output_sel border #034583
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_sel))
                            leftNameTV.textColor = Color.parseColor("#FFFFFF")
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_open_sel))
                            // The #034583 status color is used only for selected output items on
                            // this half, in both the open and closed branches.
                            leftStatusTV.textColor = Color.parseColor("#034583")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_blue)
                        } else {
                            //输出开R      bg:ic_site_cell_output_normal
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_normal))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_open))
                            leftStatusTV.textColor = Color.parseColor("#FFFFFF")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                        }
                    } else {
                        //输出关闭
                        leftStatusTV.text = context.getString(R.string.site_output_close)
                        // This mirrors the open branch with site_output_close and end alignment. A
                        // selected item swaps to the blue_close_sel switch and keeps the blue
                        // grid.
                        leftStatusTV.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        if (leftData.isSelected) {
                            //输出关左
                            //bg ic_site_cell_output_sel
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_sel))
                            leftNameTV.textColor = Color.parseColor("#FFFFFF")
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_close_sel))
                            leftStatusTV.textColor = Color.parseColor("#034583")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_blue)

                        } else {
                            //输出关R
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_normal))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            // An unselected closed output looks the same as an unselected closed
                            // part item, apart from its icon: output_normal here, part_normal
                            // there.
                            leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_gray_close))
                            leftStatusTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                        }
                    }
                } else {
                    //输出开关不可点击
                    //bg ic_site_switch_gray_disable
                    leftStatusTV.gravity = Gravity.CENTER
                    // Gravity CENTER is set once before this branch, so both long texts are
                    // centered. After the branch the icon, name color, switch and status color are
                    // fixed: part_normal icon rather than an output icon, gray_disable switch,
                    // #85849C text, gray grid.
                    if (leftOpen) {
                        // 输出常开左
                        leftStatusTV.text = context.getString(R.string.site_output_open_long)
                    } else {
                        // 输出常关左
                        leftStatusTV.text = context.getString(R.string.site_output_close_long)
                    }
                    //不区分选中状态
                    // R                 ic_site_cell_part_normal
                    leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                    leftNameTV.textColor = Color.parseColor("#85849C")
                    // gray_disable is the only switch drawable used for outputs that are not
                    // enabled, whatever their open state.
                    leftSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_gray_disable))
                    leftStatusTV.textColor = Color.parseColor("#85849C")
                    leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                }
            } else {
                //交流设备
                leftSwitchIM.visibility = View.INVISIBLE
                // AC device cells hide the switch, short status and long label views, and never
                // set status text or gravity. Only the icon, name color and background vary.
                leftStatusTV.visibility = View.INVISIBLE
                leftPartStatusTV.visibility = View.INVISIBLE
                // The open and closed branches below set identical values, so isOpen does not
                // change how an AC device looks. Selection is checked before isEnable, so a
                // selected item that is not enabled still gets the acdevice_sel icon, a white name
                // and a green grid.
                if (leftOpen) {
                    //交流设备打开
                    if (leftData.isSelected) {
                        //bg ic_site_cell_acdevice_sel
                        leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_sel))
                        leftNameTV.textColor = Color.parseColor("#FFFFFF")
                        leftView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                    } else {
                        // For unselected AC items, isEnable chooses only between the
                        // acdevice_normal and acdevice_disable icons. Name color #85849C and the
                        // gray grid are the same either way.
                        if (leftData.isEnable) {
                            //bg ic_site_cell_acdevice_normal
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_normal))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                        } else {
                            //bg ic_site_cell_acdevice_disable
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_disable))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                        }
                    }
                } else {
                    //交流设备关闭
                    if (leftData.isSelected) {
                        //bg ic_site_cell_acdevice_sel
                        leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_sel))
                        leftNameTV.textColor = Color.parseColor("#FFFFFF")
                        leftView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                    } else {
                        if (leftData.isEnable) {
                            //bg ic_site_cell_acdevice_normal
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_normal))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                        } else {
                            //bg ic_site_cell_acdevice_disable
                            leftIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_disable))
                            leftNameTV.textColor = Color.parseColor("#85849C")
                            leftView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                        }
                    }
                }
            }

            // Only indices 0 and 1 are read, so a third or later item is never shown. With exactly
            // one item the right half is set to INVISIBLE rather than GONE, so it still takes up
            // its layout space.
            if (t.items!!.size > 1) {
                // The right half must be made visible again here, because an earlier bind with a
                // single item may have hidden it.
                rightView.visibility = View.VISIBLE
                // Unlike the left item, this element is used without a cast to
                // SiteDetailInterface. Its name and flags are read through the same imported
                // properties.
                val rightData = t.items!![1]
                rightNameTV.text = rightData.name
                val rightOpen = rightData.isOpen
                // From here the right half repeats the left half's decision tree with the
                // right-side views, keyed on the same bean type.
                if (type == SiteDetailCellType.CellPart) {
                    //分流开关
                    if (rightData.isEnable) {
                        // Worked case: an enabled, open, unselected right part item shows
                        // site_part_open aligned to the start, the part_normal icon, #85849C name,
                        // blue_open switch, white status text and gray grid.
                        rightSwitchIM.visibility = View.VISIBLE
                        rightStatusTV.visibility = View.VISIBLE
                        rightPartStatusTV.visibility = View.INVISIBLE
                        if (rightOpen) {
                            rightStatusTV.text = context.getString(R.string.site_part_open)
                            rightStatusTV.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            if (rightData.isSelected) {
                                //分流开左     bg:ic_site_cell_part_sel
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_sel))
                                rightNameTV.textColor = Color.parseColor("#FFFFFF")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_green_open))
                                rightStatusTV.textColor = Color.parseColor("#85849C")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                            } else {
                                //分流开R      bg:ic_site_cell_part_normal
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_open))
                                rightStatusTV.textColor = Color.parseColor("#FFFFFF")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            }
                        } else {
                            rightStatusTV.text = context.getString(R.string.site_part_close)
                            rightStatusTV.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            if (rightData.isSelected) {
                                //分流关左
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_sel))
                                rightNameTV.textColor = Color.parseColor("#FFFFFF")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_green_close))
                                rightStatusTV.textColor = Color.parseColor("#85849C")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_green)

                            } else {
                                //分流关R
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_gray_close))
                                rightStatusTV.textColor = Color.parseColor("#85849C")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            }
                        }
                    } else {
                        // 分流常开/关左     bg:ic_site_cell_part_normal
                        rightSwitchIM.visibility = View.INVISIBLE
                        // A right part item that is not enabled shows rightPartStatusTV with the
                        // long open or close label. rightSwitchIM's image and rightStatusTV's
                        // gravity keep whatever the last bind set.
                        rightStatusTV.visibility = View.INVISIBLE
                        rightPartStatusTV.visibility = View.VISIBLE
                        // The open and closed colors and backgrounds match the left half: #058E41
                        // on green_disable, or #A1A1A1 on gray_disable.
                        if (rightOpen) {
                            rightPartStatusTV.text = context.getString(R.string.site_part_open_long)
                            rightPartStatusTV.textColor = Color.parseColor("#058E41")
                            rightPartStatusTV.backgroundDrawable = context.getDrawable(R.drawable.ic_site_switch_green_disable)
                        } else {
                            rightPartStatusTV.text = context.getString(R.string.site_part_close_long)
                            rightPartStatusTV.textColor = Color.parseColor("#A1A1A1")
                            rightPartStatusTV.backgroundDrawable = context.getDrawable(R.drawable.ic_site_switch_gray_disable)
                        }
                        rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                        rightNameTV.textColor = Color.parseColor("#85849C")
                        rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                    }
                } else if (type == SiteDetailCellType.CellOutput) {
                    // As on the left, visibility is fixed before isEnable is checked, so every
                    // right output item shows its switch and short status.
                    rightSwitchIM.visibility = View.VISIBLE
                    rightStatusTV.visibility = View.VISIBLE
                    rightPartStatusTV.visibility = View.INVISIBLE
                    //输出开关
                    if (rightData.isEnable) {
                        //输出位可以开关
                        if (rightOpen) {
                            //输出开左
                            rightStatusTV.text = context.getString(R.string.site_output_open)
                            rightStatusTV.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            if (rightData.isSelected) {
                                //输出开左
                                //bg ic_site_cell_output_sel
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_sel))
                                rightNameTV.textColor = Color.parseColor("#FFFFFF")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_open_sel))
                                // Here the status text of a selected output item is #85849C,
                                // whereas the left half uses #034583 for the same state. The
                                // switch drawable and blue grid match the left half.
                                rightStatusTV.textColor = Color.parseColor("#85849C")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_blue)
                            } else {
                                //输出开R      bg:ic_site_cell_output_normal
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_normal))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_open))
                                rightStatusTV.textColor = Color.parseColor("#FFFFFF")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            }
                        } else {
                            //输出关闭
                            rightStatusTV.text = context.getString(R.string.site_output_close)
                            rightStatusTV.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            if (rightData.isSelected) {
                                //输出关左
                                //bg ic_site_cell_output_sel
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_sel))
                                rightNameTV.textColor = Color.parseColor("#FFFFFF")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_blue_close_sel))
                                // The selected closed output on the right also uses #85849C for
                                // the status text, along with the blue_close_sel switch and blue
                                // grid.
                                rightStatusTV.textColor = Color.parseColor("#85849C")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_blue)

                            } else {
                                //输出关R
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_output_normal))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_gray_close))
                                rightStatusTV.textColor = Color.parseColor("#85849C")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                            }
                        }
                    } else {
                        //输出开关不可点击
                        rightStatusTV.gravity = Gravity.CENTER
                        // Like the left half, the long output text is centered, and the
                        // gray_disable switch, part_normal icon and gray grid are applied whatever
                        // the open or selected flags.
                        if (rightOpen) {
                            // 输出常开左
                            rightStatusTV.text = context.getString(R.string.site_output_open_long)
                        } else {
                            // 输出常关左
                            rightStatusTV.text = context.getString(R.string.site_output_close_long)
                        }
                        //不区分选中状态
                        // R                 ic_site_cell_part_normal
                        rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_part_normal))
                        rightNameTV.textColor = Color.parseColor("#85849C")
                        rightSwitchIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_switch_gray_disable))
                        rightStatusTV.textColor = Color.parseColor("#85849C")
                        rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)

                    }

                } else {
                    //交流设备
                    rightSwitchIM.visibility = View.INVISIBLE
                    // Right AC cells hide the same three views as the left ones. This half also
                    // sets rightStatusTV's text color, white when unselected and #85849C when
                    // selected, although that view stays hidden in this branch.
                    rightStatusTV.visibility = View.INVISIBLE
                    rightPartStatusTV.visibility = View.INVISIBLE
                    // As on the left, the open and closed branches set the same values, and
                    // selection is checked before isEnable.
                    if (rightOpen) {
                        //交流设备打开
                        if (rightData.isSelected) {
                            //bg ic_site_cell_acdevice_sel
                            rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_sel))
                            rightNameTV.textColor = Color.parseColor("#FFFFFF")
                            rightStatusTV.textColor = Color.parseColor("#85849C")
                            rightView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                        } else {
                            // An unselected right AC item picks acdevice_normal or
                            // acdevice_disable by isEnable. The name color and gray grid are the
                            // same for both.
                            if (rightData.isEnable) {
                                //bg ic_site_cell_acdevice_normal
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_normal))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightStatusTV.textColor = Color.parseColor("#FFFFFF")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            } else {
                                //bg ic_site_cell_acdevice_disable
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_disable))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightStatusTV.textColor = Color.parseColor("#FFFFFF")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            }
                        }
                    } else {
                        //交流设备关闭
                        if (rightData.isSelected) {
                            //bg ic_site_cell_acdevice_sel
                            rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_sel))
                            rightNameTV.textColor = Color.parseColor("#FFFFFF")
                            rightStatusTV.textColor = Color.parseColor("#85849C")
                            rightView.background = context.getDrawable(R.drawable.site_detail_grid_green)
                        } else {
                            if (rightData.isEnable) {
                                //bg ic_site_cell_acdevice_normal
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_normal))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightStatusTV.textColor = Color.parseColor("#FFFFFF")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            } else {
                                //bg ic_site_cell_acdevice_disable
                                rightIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_acdevice_disable))
                                rightNameTV.textColor = Color.parseColor("#85849C")
                                rightStatusTV.textColor = Color.parseColor("#FFFFFF")
                                rightView.background = context.getDrawable(R.drawable.site_detail_grid_gray)
                            }
                        }
                    }
                }
            } else {
                //右边部分隐藏
                rightView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Each lookup runs once at construction, before setData can be called, even though these
     * declarations come after setData in the source. An id missing from the inflated layout makes
     * construction fail, because findViewById's result is assigned to a non-null type.
     */
    val leftView: ConstraintLayout = view.findViewById(R.id.site_detail_cell_left)
    private val leftIM: ImageView = view.findViewById(R.id.site_detail_cell_left_im)
    /**
     * The left switch image is public. It is hidden for part items that are not enabled and for AC
     * devices, and shown for enabled part items and for all output items.
     */
    val leftSwitchIM: ImageView = view.findViewById(R.id.site_detail_cell_left_switch)
    private val leftStatusTV: TextView = view.findViewById(R.id.site_detail_cell_left_status)
    /**
     * The long-label text view is made visible only for part items that are not enabled. Every
     * other branch hides it, apart from that view in output cells, which the output branch always
     * hides.
     */
    private val leftPartStatusTV: TextView = view.findViewById(R.id.site_detail_cell_left_status_part)
    private val leftNameTV: TextView = view.findViewById(R.id.site_detail_cell_left_tv)
    /**
     * The right half's container is public. setData toggles it between VISIBLE and INVISIBLE
     * depending on whether the bean has a second item.
     */
    val rightView: ConstraintLayout = view.findViewById(R.id.site_detail_cell_right)
    private val rightIM: ImageView = view.findViewById(R.id.site_detail_cell_right_im)
    /**
     * The right switch image follows the same visibility rules as leftSwitchIM, applied to
     * items[1].
     */
    val rightSwitchIM: ImageView = view.findViewById(R.id.site_detail_cell_right_switch)
    private val rightStatusTV: TextView = view.findViewById(R.id.site_detail_cell_right_status)
    /**
     * Like leftPartStatusTV, this view is shown only when the shared cell type is CellPart and the
     * right item is not enabled.
     */
    private val rightPartStatusTV: TextView = view.findViewById(R.id.site_detail_cell_right_status_part)
    private val rightNameTV: TextView = view.findViewById(R.id.site_detail_cell_right_tv)
}
