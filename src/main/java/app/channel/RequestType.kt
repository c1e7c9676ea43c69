/*
 * Lists the two request kinds: a progress step and a progress finish.
 */
package app.channel

enum class RequestType {
    Progress,
    ProgressFinish
}
