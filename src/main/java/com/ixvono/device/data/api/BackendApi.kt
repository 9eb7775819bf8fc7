/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, each wrapping its payload
 * in ApiResponse. The paths are relative, so Retrofit resolves them against the base URL of
 * whichever Retrofit instance builds this interface. The endpoints cover auth and device
 * activation, persons with their speakers and voice samples, transcripts and speech recognition,
 * agents, orders, subscriptions and per-user Hermes setup. Two activateDevice overloads coexist:
 * one posts an ActivateReq to devices/activate, the other posts no body to
 * users/me/activate-device.
 */
package com.ixvono.device.data.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Retrofit interface for the backend.
 */
interface BackendApi {

    // ── Auth ──────────────────────────────────────────────────────────────
    @POST("auth/register")
    suspend fun register(@Body req: RegisterReq): ApiResponse<AuthResult>

    /**
     * Returns the same AuthResult shape as register.
     */
    @POST("auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<AuthResult>

    /**
     * Sends no body; the Unit payload means only the ApiResponse envelope matters.
     */
    @POST("auth/logout")
    suspend fun logout(): ApiResponse<Unit>

    /**
     * The current user arrives inside MeWrapper, not as UserInfo directly.
     */
    @GET("auth/me")
    suspend fun me(): ApiResponse<MeWrapper>

    @POST("auth/sms/send")
    suspend fun sendSmsCode(@Body req: SmsCodeReq): ApiResponse<SmsCodeData>

    /**
     * Retrofit URL-encodes deviceId before placing it in the path.
     */
    @GET("devices/activation/{deviceId}")
    suspend fun checkActivation(@Path("deviceId") deviceId: String): ApiResponse<ActivationStatus>

    @POST("devices/activate")
    suspend fun activateDevice(@Body req: ActivateReq): ApiResponse<ActivateResult>

    // ── Persons ───────────────────────────────────────────────────────────
    @GET("persons")
    suspend fun listPersons(): ApiResponse<List<Person>>

    @POST("persons")
    suspend fun createPerson(@Body req: CreatePersonReq): ApiResponse<Person>

    /**
     * Updates go through POST on the item path and reuse CreatePersonReq as the body.
     */
    @POST("persons/{id}")
    suspend fun updatePerson(@Path("id") id: String, @Body req: CreatePersonReq): ApiResponse<Person>

    @DELETE("persons/{id}")
    suspend fun deletePerson(@Path("id") id: String): ApiResponse<Unit>

    @GET("persons/{id}/speakers")
    suspend fun listSpeakers(@Path("id") id: String): ApiResponse<List<SpeakerInfo>>

    /**
     * The Map is serialized as a JSON object; its keys are not fixed by this type.
     */
    @POST("persons/{id}/claim")
    suspend fun claimSpeaker(
        @Path("id") id: String,
        @Body body: Map<String, Int>,
    ): ApiResponse<Unit>

    /**
     * Takes the same body shape as claimSpeaker.
     */
    @POST("persons/{id}/unclaim")
    suspend fun unclaimSpeaker(
        @Path("id") id: String,
        @Body body: Map<String, Int>,
    ): ApiResponse<Unit>

    @GET("persons/{id}/voice-samples")
    suspend fun listVoiceSamples(@Path("id") id: String): ApiResponse<List<VoiceSample>>

    @Multipart
    @POST("persons/{id}/voice-samples")
    suspend fun uploadVoiceSample(
        @Path("id") id: String,
        @Part audio: MultipartBody.Part,
    ): ApiResponse<VoiceSample>

    /**
     * Both the person id and the sample id fill the path.
     */
    @POST("persons/{id}/voice-samples/{sampleId}/confirm")
    suspend fun confirmVoiceSample(
        @Path("id") id: String,
        @Path("sampleId") sampleId: String,
    ): ApiResponse<Unit>

    @DELETE("persons/{id}/voice-samples/{sampleId}")
    suspend fun deleteVoiceSample(
        @Path("id") id: String,
        @Path("sampleId") sampleId: String,
    ): ApiResponse<Unit>

    // ── Recordings ────────────────────────────────────────────────────────
    @GET("transcripts")
    suspend fun listTranscripts(): ApiResponse<List<TranscriptDto>>

    @POST("transcripts")
    suspend fun syncTranscript(@Body req: SyncTranscriptReq): ApiResponse<Unit>

    /**
     * Sends audio as multipart and returns the transcription as AsrResult.
     */
    @Multipart
    @POST("asr")
    suspend fun transcribe(
        @Part audio: MultipartBody.Part,
    ): ApiResponse<AsrResult>

    // ── Agents ────────────────────────────────────────────────────────────
    @GET("products")
    suspend fun listProducts(): ApiResponse<ProductListWrapper>

    @GET("agents")
    suspend fun listAgents(): ApiResponse<AgentListWrapper>

    /**
     * Lists the caller's own agent entries as ownership records, not the catalog from listAgents.
     */
    @GET("agents/my")
    suspend fun myAgents(): ApiResponse<OwnershipListWrapper>

    /**
     * The id addresses an entry under agents/my.
     */
    @POST("agents/my/{id}/redeploy")
    suspend fun redeployOwnership(@Path("id") id: String): ApiResponse<Unit>

    // ── Orders ────────────────────────────────────────────────────────────
    @GET("orders")
    suspend fun listOrders(): ApiResponse<OrderListWrapper>

    @POST("orders")
    suspend fun createOrder(@Body req: CreateOrderReq): ApiResponse<OrderResult>

    @POST("orders/bundle")
    suspend fun createBundleOrder(@Body req: BundleOrderReq): ApiResponse<OrderResult>

    @GET("orders/{id}")
    suspend fun getOrder(@Path("id") id: String): ApiResponse<OrderResult>

    /**
     * Returns the order's OrderResult after the pay request.
     */
    @POST("orders/{id}/pay")
    suspend fun payOrder(@Path("id") id: String): ApiResponse<OrderResult>

    @GET("orders/{id}/progress")
    suspend fun getOrderProgress(@Path("id") id: String): ApiResponse<OrderProgress>

    // ── Subscriptions ─────────────────────────────────────────────────────
    @GET("subscriptions")
    suspend fun listSubscriptions(): ApiResponse<SubscriptionListWrapper>

    // ── Hermes ────────────────────────────────────────────────────────────
    @GET("users/me/hermes")
    suspend fun getHermes(): ApiResponse<HermesInfo>

    /**
     * Has no body and an empty payload; fetch getHermes afterwards to read the state.
     */
    @POST("users/me/hermes/provision")
    suspend fun provisionHermes(): ApiResponse<Unit>

    @GET("users/me/hermes/wechat-qrcode")
    suspend fun getWechatQr(): ApiResponse<WechatQrResult>

    @GET("users/me/api-key")
    suspend fun getApiKey(): ApiResponse<ApiKeyResult>

    /**
     * This overload is told apart from the other activateDevice only by having no parameters.
     */
    @POST("users/me/activate-device")
    suspend fun activateDevice(): ApiResponse<ActivateResult>
}
