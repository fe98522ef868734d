{
    "platform": "android"
}
