package com.example.radioia.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * REST calls to the radio server, relative to its base URL.
 */
interface ApiService {
    @GET("api/radio-state")
    suspend fun getRadioState(): Response<RadioState>

    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<GenericResponse>

    @POST("api/recover-question")
    suspend fun getSecurityQuestion(@Body request: RecoverQuestionRequest): Response<RecoverQuestionResponse>

    @POST("api/recover-password")
    suspend fun recoverPassword(@Body request: RecoverPasswordRequest): Response<GenericResponse>

    @POST("api/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<GenericResponse>

    @POST("api/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<GenericResponse>
}
