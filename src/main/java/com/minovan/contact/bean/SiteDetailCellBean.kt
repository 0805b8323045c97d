/*
 * Turns a site's partitions, AC devices and outputs into a flat list of cells for a site detail
 * list. Each cell is typed by SiteDetailCellType and passed to SiteCellTypeFactory through cellId
 * to get its view id. getSiteDetailCellList emits its sections in this order: partitions, AC
 * devices, outputs. Each section is a header, then rows of at most two items, then a footer.
 * getOutputCellList builds only rows, for a bare output list. While building, the code writes each
 * shown item's enable flag through setCanOperate, so the beans inside siteItem are changed in
 * place.
 */
package com.minovan.contact.bean

import java.io.Serializable
import java.util.ArrayList

/**
 * Headers get open when openType picks their section, and openEnable only in SiteDataType.All
 * mode. totalCount holds the full list size even when fewer rows are built. items is null for
 * headers and footers and holds one or two entries for row cells.
 */
class SiteDetailCellBean(val type: SiteDetailCellType = SiteDetailCellType.Header, val open:Boolean = false, val openEnable:Boolean=true,val siteStatus:Int=0, var totalCount:Int=0, val items: ArrayList<SiteDetailInterface>? = null) : SiteCellVisitable(), Serializable {
    override fun cellId(typeFactory: SiteCellTypeFactory): Int {
        return typeFactory.cellId(this)
    }

    companion object {
        /**
         * openType 0, 2 and 1 expand the partition, AC device and output sections. In All mode
         * only the expanded section gets rows, capped at four items. A section-specific type
         * always builds every row of that section. A section with a null or empty list adds
         * nothing, not even its header.
         */
        fun getSiteDetailCellList(openType: Int, siteItem: SiteBean, type:SiteDataType):ArrayList<SiteDetailCellBean>{
            val siteStatus = siteItem.status
            val cellList = ArrayList<SiteDetailCellBean>()
            //添加分区
            if (type == SiteDataType.All || type == SiteDataType.Part) {
                // The elvis binds before >, so a null list counts as size 0 and skips the section.
                if (siteItem.partList?.size ?: 0 > 0) {
                    cellList.add(SiteDetailCellBean(SiteDetailCellType.HeaderPart, openType == 0,type == SiteDataType.All, siteStatus, siteItem.partList!!.size))
                    if (openType == 0 || type == SiteDataType.Part) {
                        var partCount = siteItem.partList!!.size
                        // Example: 5 partitions in All mode clamp to 4, giving 4/2+4%2 = 2 rows;
                        // in Part mode all 5 give 5/2+5%2 = 3 rows, and the last row holds one
                        // partition.
                        if (type == SiteDataType.All && partCount > 4) {
                            partCount = 4
                        }
                        //每两个防区展示一行
                        for (i in 0 until partCount / 2 + partCount % 2) {
                            val pos = i * 2
                            val tempList = ArrayList<SiteDetailInterface>()
                            // Only partitions that land in a built row get their enable flag
                            // refreshed; in All mode those past index 3 keep whatever value they
                            // had.
                            val partitionItem: SitePartitionBean = siteItem.partList!![pos]
                            partitionItem.setCanOperate(canOperatePartition(partitionItem))
                            tempList.add(partitionItem)
                            // Guards the second slot so an odd count ends with a one-item row
                            // instead of reading past the list.
                            if (siteItem.partList!!.size > pos+1) {
                                val partitionItem2: SitePartitionBean = siteItem.partList!![pos+1]
                                partitionItem2.setCanOperate(canOperatePartition(partitionItem2))
                                tempList.add(partitionItem2)
                            }
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.CellPart, true,true, siteStatus, siteItem.partList!!.size, tempList))
                        }
                        // FooterPart is added only when All mode hid items (more than four);
                        // otherwise FooterEmpty closes the section, so 5 partitions in Part mode
                        // end with FooterEmpty.
                        if (siteItem.partList!!.size > 4 && type == SiteDataType.All) {
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.FooterPart, true,true, siteStatus, siteItem.partList!!.size))
                        } else {
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.FooterEmpty, true,true, siteStatus, siteItem.partList!!.size))
                        }
                    }
                }
            }
            // The AC device section also needs canLoginAlarm() on the site; each shown device is
            // operable exactly when things.isOnline() is true.
            if (siteItem.canLoginAlarm() && (type == SiteDataType.All || type == SiteDataType.AcDevice)) {
                if (siteItem.acDeviceList?.size ?: 0 > 0) {
                    cellList.add(SiteDetailCellBean(SiteDetailCellType.HeaderAcDevice, openType == 2,type == SiteDataType.All, siteStatus, siteItem.acDeviceList!!.size))
                    if (openType == 2 || type == SiteDataType.AcDevice) {
                        var outputCount = siteItem.acDeviceList!!.size
                        if (type == SiteDataType.All && outputCount > 4) {
                            outputCount = 4
                        }
                        for (i in 0 until outputCount / 2 + outputCount % 2) {
                            val pos = i * 2
                            val tempList = ArrayList<SiteDetailInterface>()
                            val deviceItem: SiteACDeviceBean = siteItem.acDeviceList!![pos]
                            deviceItem.setCanOperate(deviceItem.things.isOnline())
                            tempList.add(deviceItem)
                            if (siteItem.acDeviceList!!.size > pos+1) {
                                val deviceItem2: SiteACDeviceBean = siteItem.acDeviceList!![pos+1]
                                deviceItem2.setCanOperate(deviceItem2.things.isOnline())
                                tempList.add(deviceItem2)
                            }
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.CellAcDevice, false,false, siteStatus, siteItem.acDeviceList!!.size, tempList))
                        }
                        if (siteItem.acDeviceList!!.size > 4 && type == SiteDataType.All) {
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.FooterAcDevice, false,false, siteStatus, siteItem.acDeviceList!!.size))
                        } else {
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.FooterEmpty, false,false, siteStatus, siteItem.acDeviceList!!.size))
                        }
                    }
                }
            }
            if (type == SiteDataType.All || type == SiteDataType.Output) {
                // Outputs also need shouldDisplayOutput(). Every shown output's enable flag comes
                // from the site-wide enableMainOutput(), not from the item itself.
                if (siteItem.outputList?.size ?: 0 > 0&&siteItem.shouldDisplayOutput()) {
                    cellList.add(SiteDetailCellBean(SiteDetailCellType.HeaderOutput, openType == 1,type == SiteDataType.All, siteStatus, siteItem.outputList!!.size))
                    if (openType == 1 || type == SiteDataType.Output) {
                        var outputCount = siteItem.outputList!!.size
                        if (type == SiteDataType.All && outputCount > 4) {
                            outputCount = 4
                        }
                        for (i in 0 until outputCount / 2 + outputCount % 2) {
                            val pos = i * 2
                            val tempList = ArrayList<SiteDetailInterface>()
                            val outputItem: SiteOutputBean = siteItem.outputList!![pos]
                            outputItem.setCanOperate(siteItem.enableMainOutput())
                            tempList.add(outputItem)
                            if (siteItem.outputList!!.size > pos+1) {
                                val outputItem2: SiteOutputBean = siteItem.outputList!![pos+1]
                                outputItem2.setCanOperate(siteItem.enableMainOutput())
                                tempList.add(outputItem2)
                            }
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.CellOutput, false,false, siteStatus, siteItem.outputList!!.size, tempList))
                        }
                        if (siteItem.outputList!!.size > 4 && type == SiteDataType.All) {
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.FooterOutput, false,false, siteStatus, siteItem.outputList!!.size))
                        } else {
                            cellList.add(SiteDetailCellBean(SiteDetailCellType.FooterEmpty, false,false, siteStatus, siteItem.outputList!!.size))
                        }
                    }
                }
            }
            return cellList
        }
        /**
         * Builds only CellOutput rows of two, with no header or footer and siteStatus 0.
         * setCanOperate is not called, so each output keeps its own enable flag. An empty input
         * gives an empty list.
         */
        fun getOutputCellList(outputList:ArrayList<SiteOutputBean>):ArrayList<SiteDetailCellBean>{
            val cellList = ArrayList<SiteDetailCellBean>()
            val outputCount = outputList.size
            for (i in 0 until outputCount / 2 + outputCount % 2) {
                val pos = i * 2
                val tempList = ArrayList<SiteDetailInterface>()
                val outputItem: SiteOutputBean = outputList[pos]
                tempList.add(outputItem)
                if (outputList!!.size > pos+1) {
                    val outputItem2: SiteOutputBean = outputList[pos+1]
                    tempList.add(outputItem2)
                }
                cellList.add(SiteDetailCellBean(SiteDetailCellType.CellOutput, false,false, 0, outputList!!.size, tempList))
            }
            return cellList
        }
        /**
         * Maps the raw permission: A is always operable, B only while the partition is not open
         * (partitionOCStatus other than "0"), and C, null or any other value never.
         */
        private fun canOperatePartition(item:SitePartitionBean):Boolean{
            val permission = item.getPermissionValue()
            when (permission) {
                "A" -> return true
                "B" -> return !item.isOpen()
                "C" -> return false
            }
            return false
        }

    }
}
