/*
 * Declares no fields; RegistRequest carries it as its clientInfo part.
 */
package com.veltefen.messagesdk.entity;

public class ClientInfo {
}
