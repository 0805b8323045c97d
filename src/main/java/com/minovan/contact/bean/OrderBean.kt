/*
 * Models one contact-order record as a flat value type that bundles together order, device, site,
 * contract, fault, rating and paging fields. It is a data class, so equals, hashCode, toString and
 * copy are generated from every constructor property. It implements Serializable, so whole records
 * can go through standard Java serialization.
 */
package com.minovan.contact.bean

import java.io.Serializable

/**
 * No property has a default, so every caller must pass all arguments. The eight Int properties
 * cannot hold null, so a source with no value for them must still supply a number. orderStatus is
 * the only var, so it can be changed in place, and that change also changes the instance's
 * hashCode and equals results. copy(orderStatus = 3) gives a separate object instead.
 */
data class OrderBean(

        val orderId:String?,         	//联系单ID

        val userId:String?, 		//userID
        val deviceId:Int, 	//设备ID
        val orderNo:String?,
        val fixReason:String?,		//故障原因
        val fixWhat:String?,		//故障所在（故障部位）
        val pic1:String?,
        val pic2:String?,
        val pic3:String?,
        val name:String?,			//客户名字
        val remark:String?,
        val star1:String?,		//工作质量
        val star2:String?,		//服务态度
        val star3:String?,		//工作绩效
        val star4:String?,		//协调配合

        val userName:String?,		//客户名字
        val photo:String?,

        val companyId:String?, 	//机构ID
        val siteNo:String?,		//current_site_no
        val ownership:String?,
        val mobile:String?,
        val remarks:String?,

        val areaId:Int,					//维护区域ID
        val instituteId:Int,				//对接部门及对接人ID
        val personId:Int,

        val fixRemarks:String?,
        val picEvaluate1:String?,
        val picEvaluate2:String?,
        val sysSiteClient:String?, 	//站点名称,
        val sysSiteContactList:String?,

        val areaName:String?,
        val instituteName:String?,
        val personName:String?,
        val siteList:String?,

        val startTime:String?,		//开始时间
        val contractNo:String?,	//合同编号
        val siteParty:String?,       //承载方(对接部门)
        val contractParty:String?,		//合同甲方
        val siteAddress:String?,

        val orderType:Int, 		//第一联系类型(订单来源)
        val orderSubType:Int, 	//订单类型
        var orderStatus:Int, 	//订单状态
        val createUserId:String?,     //创建人ID
        val createTime:String?,		//联系建立时间
        val fixTime:String?,
        val commentTime:String?,		//评价时间
        val orderTypeName:String?,		//订单类型名称
        val updateUserId:Int,			//update_user_id
        val updateTime:String?,		//update_time更新时间
       val  thisTime :String?,		//最后回访时间
        val completedTime:String?,	//订单关闭时间

        val solrName:String?,
        val solrDesc:String?,
        val limit:String?,
        val page:String?,

        val insertOrUpdata:String?,

        val cancelFlag:String?,
        val cUserId:String?,		//接受方现场工程师
        val pUserId:String?,		//申请方现场工程师
        val identity:String?,
        val endTime:String?,
        val message:String?

) : Serializable
