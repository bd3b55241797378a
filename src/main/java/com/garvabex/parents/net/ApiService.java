/*
 * Retrofit description of the server's endpoints; RetrofitManager.getService1 turns it into a
 * working ApiService. Every call returns an RxJava2 Observable of BaseResponse, and
 * DataTransformUtil.transformData unwraps it, turning a non-success code into ApiException.
 * FormUrlEncoded POSTs send their @Field values as a url-encoded body, and GETs put @Query values
 * in the URL. A @Header("token") parameter sets the token per call. Calls that declare no token
 * header, such as sendProgress, feedback and updateMycertificate, still get the stored token from
 * RetrofitManager's interceptor when one exists.
 */
package com.garvabex.parents.net;

import com.garvabex.parents.base.user.UserInfoBean;
import com.garvabex.parents.net.bean.BaseResponse;
import com.garvabex.parents.net.bean.response.ChapterInfo;
import com.garvabex.parents.net.bean.response.ChapterLearnedBean;
import com.garvabex.parents.net.bean.response.H5VersionBean;
import com.garvabex.parents.net.bean.response.LearningProgressResponse;
import com.garvabex.parents.net.bean.response.MyTaskBeanItem;
import com.garvabex.parents.net.bean.response.MycertificateBean;
import com.garvabex.parents.net.bean.response.PersonalcenterBean;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so Retrofit resolves them under the path of baseUrl; baseUrl must
 * end in / or Retrofit.Builder.baseUrl throws. Response data is one of three kinds: a single
 * object (UserInfoBean, PersonalcenterBean, H5VersionBean, LearningProgressResponse), a list
 * (MyTaskBeanItem, ChapterInfo, ChapterLearnedBean, or MycertificateBean, which is itself a list),
 * or an unparsed Gson JsonElement. getChapterDetails and getLearnedChapters take the same token,
 * studentId, subjectId and unitId, so their results can be merged by ChapterInfos.assembleData.
 */
public interface ApiService {

    //登录
    @FormUrlEncoded
    @POST("api/user/login")
    Observable<BaseResponse<UserInfoBean>> login(@Field("account") String account, @Field("password") String password);

    //当前账号的学生
    @GET("api/student/select")
    Observable<BaseResponse<PersonalcenterBean>> selectStudent(@Header("token") String token);

    //修改学生信息
    @FormUrlEncoded
    @POST("api/student/update")
    Observable<BaseResponse<JsonElement>> updateStudentInfo(@Field("id") int id, @Field("name") String name, @Field("sex") int sex,
                                                           @Field("gradeId") int gradeId, @Header("token") String token);

    //注册是否开放 1开放 2关闭
    @GET("api/register/status")
    Observable<BaseResponse<JsonElement>> getRegisteredStatus();

    //注册
    @FormUrlEncoded
    @POST("api/register")
    Observable<BaseResponse<JsonElement>> register(@Field("account") String account, @Field("password") String password, @Field("name") String name);

    //个人中心
    @GET("api/student/personal")
    Observable<BaseResponse<PersonalcenterBean>> getPersonalcenter(@Header("token") String token);

    //单元列表
    @GET("api/units")
    Observable<BaseResponse<ArrayList<MyTaskBeanItem>>> getMyTask(@Query("studentId") int studentId, @Query("classId") int classId,
                                                                 @Query("courseId") int courseId, @Query("subjectId") int subjectId,
                                                                 @Header("token") String token);

    //单元的章节
    @GET("api/chapters")
    Observable<BaseResponse<List<ChapterInfo>>> getChapterDetails(@Header("token") String token, @Query("studentId") int studentId,
                                                                 @Query("subjectId") int subjectId, @Query("unitId") int unitId);

    //单元里已学的章节
    @GET("api/chapters/learned")
    Observable<BaseResponse<List<ChapterLearnedBean>>> getLearnedChapters(@Header("token") String token, @Query("studentId") int studentId,
                                                                         @Query("subjectId") int subjectId, @Query("unitId") int unitId);

    //上报学习进度
    @FormUrlEncoded
    @POST("api/progress")
    Observable<BaseResponse<LearningProgressResponse>> sendProgress(@Field("courseId") int courseId, @Field("unitId") int unitId,
                                                                   @Field("chapterId") int chapterId, @Field("classId") int classId,
                                                                   @Field("itemType") String itemType);

    //我的证书
    @GET("api/certificates")
    Observable<BaseResponse<MycertificateBean>> getMycertificate(@Header("token") String token);

    //证书弹窗已读
    @FormUrlEncoded
    @POST("api/certificate/update")
    Observable<BaseResponse<JsonElement>> updateMycertificate(@Field("id") int id);

    //意见反馈
    @FormUrlEncoded
    @POST("api/feedback")
    Observable<BaseResponse<JsonElement>> feedback(@Field("content") String content, @Field("phone") String phone, @Field("userId") int userId);

    //修改密码
    @FormUrlEncoded
    @POST("api/password/change")
    Observable<BaseResponse<JsonElement>> changePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword,
                                                        @Field("userId") int userId, @Header("token") String token);

    //注销账号
    @FormUrlEncoded
    @POST("api/account/cancel")
    Observable<BaseResponse<JsonElement>> cancelAccount(@Field("account") String account, @Field("password") String password,
                                                       @Field("reason") String reason, @Header("token") String token);

    //最新的IDE资源包
    @GET("api/h5/latest")
    Observable<BaseResponse<H5VersionBean>> getLatestH5Version();
}
