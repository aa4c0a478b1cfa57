package googlepay

/** Which Google Pay request GooglePayRequest.toJson builds. */
enum class GooglePayRequestType {
    ReadyToPay, PaymentData
}
